/*
 * Wraps the generic XML reader so callers work with XmlSpec objects. Each spec's url becomes a
 * Request tagged with the spec, and on success the parsed Document from each response is stored in
 * that spec's xml field before the specs reach onSuccess. Error and exception callbacks are
 * forwarded unchanged.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

import eu.alnerio.android.os.ReaderAsyncTask;

import org.w3c.dom.Document;

public abstract class XmlReaderAsyncTask extends eu.alnerio.android.os.XmlReaderAsyncTask<ReaderAsyncTask.Request>
implements CompatReaderAsyncTask<XmlReaderAsyncTask.XmlSpec> {

	public static class XmlSpec {
		public String url;
		public Document xml;
		public Object tag;
	}

	@Override
	public void start(final XmlReaderAsyncTask.XmlSpec req) {
		// Single spec, with a null context.
		this.start(null, req);
	}

	@Override
	public void start(final Context context, final XmlReaderAsyncTask.XmlSpec... r) {
		ReaderAsyncTask.Request[] requests = new ReaderAsyncTask.Request[r.length];
		for (int i = 0; i < r.length; i++) {
			XmlReaderAsyncTask.XmlSpec spec = r[i];
			requests[i] = new ReaderAsyncTask.Request(spec.url);
			requests[i].setTag(spec);
		}
		// Registered before super.start so this call's results come through it.
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.XmlReaderAsyncTask.Response... res) {
				XmlSpec[] rs = new XmlSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.XmlReaderAsyncTask.Response rr : res) {
					XmlSpec cr = (XmlSpec) rr.getTag();
					// The tag set in the loop above is the spec itself, so its xml field receives
					// the response Document.
					cr.xml = rr.getData();
					rs[i++] = cr;
				}
				XmlReaderAsyncTask.this.onSuccess(rs);
			}

			@Override
			public void onError(int code, String errorMessage) {
				XmlReaderAsyncTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				XmlReaderAsyncTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
