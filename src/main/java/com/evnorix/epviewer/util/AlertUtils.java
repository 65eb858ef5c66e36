/*
 * Shows modal alert dialogs from string resources or plain text. Every overload funnels into the
 * four-argument alert, which builds the dialog with the stored context and shows it at once.
 */
package com.evnorix.epviewer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnorix.epviewer.R;

public class AlertUtils {
	/**
	 * Kept for the object's life and used both to resolve string resource ids and to build each
	 * dialog.
	 */
	private Context context = null;
	
	public AlertUtils(Context c) {
		context = c;
	}
	
	/**
	 * Resource ids are resolved to strings here, before the dialog is built.
	 */
	public void alert(int titleRef, int messageRef) {
		alert(context.getString(titleRef), context.getString(messageRef), null);
	}

	public void alert(int titleRef, int messageRef, DialogInterface.OnClickListener onOK) {
		alert(context.getString(titleRef), context.getString(messageRef), onOK);
	}

	public void alert(String aTitle, String aMessage) {
		alert(aTitle, aMessage, null);
	}
	
	public void alert(String aTitle, String aMessage, DialogInterface.OnClickListener onOK) {
		// onOK runs for either button, which tells them apart; without a listener only the cancel
		// button shows and just dismisses. Back cannot close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setNegativeButton(android.R.string.cancel, onOK);
		if (onOK != null) {
			builder.setPositiveButton(android.R.string.ok, onOK);
		}
		builder.setTitle(aTitle).setMessage(aMessage).setCancelable(false).create()
				.show();
	}
	
	/**
	 * With no listener, the no-connection alert offers only a cancel button that dismisses it.
	 */
	public void alertNoInternet() {
		alert(R.string.title_no_connection, R.string.alert_no_connection);
	}
	
	public void alertNoInternet(DialogInterface.OnClickListener onOK) {
		alert(R.string.title_no_connection, R.string.alert_no_connection, onOK);
	}
}
