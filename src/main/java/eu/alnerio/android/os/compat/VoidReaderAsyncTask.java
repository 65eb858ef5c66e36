/*
 * Maps VoidSpec objects onto tagged Requests for the generic void reader and, on success, hands
 * back the specs taken from the response tags, with no data attached. Error and exception
 * callbacks pass unchanged to this task's handlers.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

import eu.alnerio.android.os.ReaderAsyncTask;

public abstract class VoidReaderAsyncTask extends eu.alnerio.android.os.VoidReaderAsyncTask<ReaderAsyncTask.Request>
implements CompatReaderAsyncTask<VoidReaderAsyncTask.VoidSpec> {

	public static class VoidSpec {
		public String url;
		public Object tag;
	}

	@Override
	public void start(final VoidSpec req) {
		// Shorthand that starts a single spec with a null context.
		this.start(null, req);
	}

	@Override
	public void start(final Context context, final VoidSpec... r) {
		ReaderAsyncTask.Request[] requests = new ReaderAsyncTask.Request[r.length];
		for (int i = 0; i < r.length; i++) {
			VoidReaderAsyncTask.VoidSpec spec = r[i];
			requests[i] = new ReaderAsyncTask.Request(spec.url);
			// The spec becomes the tag, which is how onSuccess tells which spec each response
			// belongs to.
			requests[i].setTag(spec);
		}
		// Registered before super.start so that the results of this call come through it.
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.VoidReaderAsyncTask.Response... res) {
				VoidReaderAsyncTask.VoidSpec[] vs = new VoidSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.VoidReaderAsyncTask.Response rr : res) {
					// The cast assumes the tag is the VoidSpec set in the loop above.
					vs[i++] = (VoidReaderAsyncTask.VoidSpec) rr.getTag();
				}
				VoidReaderAsyncTask.this.onSuccess(vs);
			}

			@Override
			public void onError(int code, String errorMessage) {
				VoidReaderAsyncTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				VoidReaderAsyncTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
