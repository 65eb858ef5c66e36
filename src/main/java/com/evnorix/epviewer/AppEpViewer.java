/*
 * Builds the base web service URL from string resources. The one-argument form joins kServiceRoot
 * and kServiceApi, then hands that root to the two-argument form, which appends the client query
 * parameter taken from kClient.
 */
package com.evnorix.epviewer;

import android.content.Context;

import com.evnorix.epviewer.engine.ScrollableApplication;

/*
 * The application: builds the web service URLs that every reader of the app starts from.
 */

public class AppEpViewer extends ScrollableApplication {

	/**
	 * kServiceRoot + kServiceApi with the client's query string.
	 */
	public static String getWebServiceURL(Context context) {
		return getWebServiceURL(context.getString(R.string.kServiceRoot) + context.getString(R.string.kServiceApi), context);
	}

	/**
	 * root plus the query string that identifies the client, so that callers append "&action=...".
	 */
	public static String getWebServiceURL(String root, Context context) {
		return root + "?client=" + context.getString(R.string.kClient);
	}
}
