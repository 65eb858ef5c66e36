/*
 * Declares the spec-based start methods and the three result callbacks that each compat reader
 * implements on top of its generic reader.
 */
package eu.alnerio.android.os.compat;

import android.content.Context;

/**
 * Spec-based face of the readers: a spec names what to read and comes back filled in.
 */
public interface CompatReaderAsyncTask<Spec> {

	void start(Spec req);

	void start(Context context, Spec... r);

	void onSuccess(Spec... result);

	void onError(int code, String message);

	void onException(Exception ex);
}
