/*
 * Turns FileSpec objects into requests for the generic file reader and turns its responses back
 * into specs. start builds one Request per spec, stores the spec as that request's tag, installs a
 * listener that reads the tags back, and then starts the superclass. Successes, HTTP errors and
 * exceptions all reach the abstract callbacks of CompatReaderAsyncTask.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

import java.io.File;

/**
 * Adapts the generic file reader to FileSpec objects: each url is saved to its filename, and the
 * specs come back unchanged once every file is written.
 */
public abstract class FileReaderAsyncTask extends eu.alnerio.android.os.FileReaderAsyncTask<eu.alnerio.android.os.FileReaderAsyncTask.Request>
implements CompatReaderAsyncTask<FileReaderAsyncTask.FileSpec> {

	/**
	 * The caller fills this in for one download; tag is free for the caller and is never read in
	 * this class.
	 */
	public static class FileSpec {
		public String url;
		public String filename;
		public Object tag;
	}

	@Override
	public void start(final FileSpec req) {
		this.start(null, req);
	}

	/**
	 * Starts the task for several specs with no Context.
	 */
	public void start(final FileSpec[] r) {
		this.start(null, r);
	}

	@Override
	public void start(final Context context, final FileSpec... r) {
		// An empty r gives an empty request array. A null filename makes new File throw
		// NullPointerException before anything starts.
		Request[] requests = new Request[r.length];
		for (int i = 0; i < r.length; i++) {
			requests[i] = new Request(r[i].url, new File(r[i].filename));
			requests[i].setTag(r[i]);
		}
		// The listener is installed again on every start. Its onSuccess builds the spec array in
		// response order from the tags, so it relies on each response carrying the tag of its
		// request.
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.FileReaderAsyncTask.Response... res) {
				FileSpec[] fs = new FileSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.FileReaderAsyncTask.Response rr : res) {
					fs[i++] = (FileSpec) rr.getTag();
				}
				FileReaderAsyncTask.this.onSuccess(fs);
			}

			@Override
			public void onError(int code, String errorMessage) {
				FileReaderAsyncTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				FileReaderAsyncTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
