/*
 * Adapts the generic text reader to a spec-based API: each TextSpec becomes a Request tagged with
 * that spec, and a listener set before the read turns the responses back into specs that carry the
 * text. Errors and exceptions go straight to this task's own handlers.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

import eu.alnerio.android.os.ReaderAsyncTask;

public abstract class TextReaderAsyncTask extends eu.alnerio.android.os.TextReaderAsyncTask<ReaderAsyncTask.Request>
implements CompatReaderAsyncTask<TextReaderAsyncTask.TextSpec> {

	public static class TextSpec {
		public String url;
		public String text;
		public Object tag;
	}

	@Override
	public void start(TextReaderAsyncTask.TextSpec req) {
		// Single-spec form; the context passed on is null.
		this.start(null, req);
	}

	@Override
	public void start(final Context context, final TextReaderAsyncTask.TextSpec... r) {
		ReaderAsyncTask.Request[] requests = new ReaderAsyncTask.Request[r.length];
		for (int i = 0; i < r.length; i++) {
			TextReaderAsyncTask.TextSpec spec = r[i];
			// Only the url goes into the request, and the whole spec rides along as its tag so
			// each result can be matched back to it.
			requests[i] = new ReaderAsyncTask.Request(spec.url);
			requests[i].setTag(spec);
		}
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.TextReaderAsyncTask.Response... res) {
				TextReaderAsyncTask.TextSpec[] rs = new TextSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.TextReaderAsyncTask.Response rr : res) {
					// The cast relies on each response's tag being the spec set above; the text is
					// stored on that spec, which then fills the result array in response order.
					TextReaderAsyncTask.TextSpec cr = (TextReaderAsyncTask.TextSpec) rr.getTag();
					cr.text = rr.getData();
					rs[i++] = cr;
				}
				TextReaderAsyncTask.this.onSuccess(rs);
			}

			@Override
			public void onError(int code, String errorMessage) {
				TextReaderAsyncTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				TextReaderAsyncTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
