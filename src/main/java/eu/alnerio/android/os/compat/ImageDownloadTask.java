/*
 * Downloads the image of each ImageSpec through the generic file reader and returns the specs
 * through onSuccess. start maps each spec's url and file to a Request tagged with the spec,
 * installs a listener that recovers the specs from the response tags, and then starts the
 * superclass. Errors and exceptions pass unchanged to the abstract callbacks.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Downloads each spec's image from url into file, then hands the specs to onSuccess. The view is
 * held weakly, so a task outliving its screen does not keep the view.
 */
public abstract class ImageDownloadTask extends eu.alnerio.android.os.FileReaderAsyncTask<eu.alnerio.android.os.FileReaderAsyncTask.Request>
implements CompatReaderAsyncTask<ImageDownloadTask.ImageSpec> {

	/**
	 * imageViewRef is never read in this class; callbacks that use it must expect get() to return
	 * null once the view is gone.
	 */
	public static class ImageSpec {
		public String url;
		public File file;
		public WeakReference<ImageView> imageViewRef;
	}

	@Override
	public void start(final ImageSpec req) {
		this.start(null, req);
	}

	@Override
	public void start(final Context context, final ImageSpec... r) {
		// file is used as given, so a null file goes into the Request unchanged.
		Request[] requests = new Request[r.length];
		for (int i = 0; i < r.length; i++) {
			requests[i] = new Request(r[i].url, r[i].file);
			requests[i].setTag(r[i]);
		}
		super.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(eu.alnerio.android.os.FileReaderAsyncTask.Response... res) {
				ImageSpec[] is = new ImageSpec[res.length];
				int i = 0;
				for (eu.alnerio.android.os.FileReaderAsyncTask.Response rr : res) {
					// The cast holds for requests built by start; a tag of any other type would
					// throw ClassCastException here.
					is[i++] = (ImageSpec) rr.getTag();
				}
				ImageDownloadTask.this.onSuccess(is);
			}

			@Override
			public void onError(int code, String errorMessage) {
				ImageDownloadTask.this.onError(code, errorMessage);
			}
			@Override
			public void onException(Exception ex) {
				ImageDownloadTask.this.onException(ex);
			}
		});
		super.start(context, requests);
	}
}
