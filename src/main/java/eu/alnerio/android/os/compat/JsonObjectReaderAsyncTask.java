/*
 * Fetches JSON objects for JsonSpec objects through the generic JSON object reader. start creates
 * one plain Request per url, with the spec as its tag, and installs a listener. On success, each
 * response's data is written into the json field of the spec taken from its tag, and the specs
 * reach onSuccess in response order. HTTP errors and exceptions pass through unchanged.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

import eu.alnerio.android.os.ReaderAsyncTask;

import org.json.JSONObject;

/**
 * Adapts the generic JSON object reader to JsonSpec objects, which come back with the parsed
 * object in json.
 */
public abstract class JsonObjectReaderAsyncTask extends eu.alnerio.android.os.JsonObjectReaderAsyncTask<ReaderAsyncTask.Request>
implements CompatReaderAsyncTask<JsonObjectReaderAsyncTask.JsonSpec> {

	/**
	 * url is the input; json is the output and is filled only on the success path.
	 */
	public static class JsonSpec {
		public String url;
		public JSONObject json;
	}

	@Override
	public void start(final JsonSpec req) {
		this.start(null, req);
	}

	@Override
	public void start(final Context context, final JsonSpec... r) {
		ReaderAsyncTask.Request[] requests = new ReaderAsyncTask.Request[r.length];
		for (int i = 0; i < r.length; i++) {
			requests[i] = new ReaderAsyncTask.Request(r[i].url);
			requests[i].setTag(r[i]);
		}
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.JsonObjectReaderAsyncTask.Response... res) {
				JsonSpec[] rs = new JsonSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.JsonObjectReaderAsyncTask.Response rr : res) {
					// The cast holds for requests made by start; any other tag type would throw
					// ClassCastException before onSuccess is reached.
					JsonSpec cr = (JsonSpec) rr.getTag();
					cr.json = rr.getData();
					rs[i++] = cr;
				}
				JsonObjectReaderAsyncTask.this.onSuccess(rs);
			}

			@Override
			public void onError(int code, String errorMessage) {
				JsonObjectReaderAsyncTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				JsonObjectReaderAsyncTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
