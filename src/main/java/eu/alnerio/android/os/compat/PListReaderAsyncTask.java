/*
 * Fetches property lists for PListSpec objects through the generic property list reader. start
 * makes one Request per url, tagged with its spec, installs a listener and starts the superclass.
 * On success, the listener writes each response's data into the plist field of the spec taken from
 * its tag and hands the specs to onSuccess in response order. Errors and exceptions are forwarded
 * unchanged.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

import com.dd.plist.NSObject;

import eu.alnerio.android.os.ReaderAsyncTask;

/**
 * Adapts the generic property list reader to PListSpec objects, which come back with the parsed
 * list in plist.
 */
public abstract class PListReaderAsyncTask extends eu.alnerio.android.os.PListReaderAsyncTask<ReaderAsyncTask.Request>
implements CompatReaderAsyncTask<PListReaderAsyncTask.PListSpec> {

	/**
	 * url is the input; plist is filled in only when the reader succeeds.
	 */
	public static class PListSpec {
		public String url;
		public NSObject plist;
	}

	@Override
	public void start(final PListSpec req) {
		this.start(null, req);
	}

	@Override
	public void start(final Context context, final PListSpec... r) {
		ReaderAsyncTask.Request[] requests = new ReaderAsyncTask.Request[r.length];
		for (int i = 0; i < r.length; i++) {
			requests[i] = new ReaderAsyncTask.Request(r[i].url);
			requests[i].setTag(r[i]);
		}
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.PListReaderAsyncTask.Response... res) {
				PListSpec[] rs = new PListSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.PListReaderAsyncTask.Response rr : res) {
					// The tag must be the PListSpec that start stored; any other type would throw
					// ClassCastException here.
					PListSpec cr = (PListSpec) rr.getTag();
					cr.plist = rr.getData();
					rs[i++] = cr;
				}
				PListReaderAsyncTask.this.onSuccess(rs);
			}

			@Override
			public void onError(int code, String errorMessage) {
				PListReaderAsyncTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				PListReaderAsyncTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
