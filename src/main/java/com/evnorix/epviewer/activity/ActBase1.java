/*
 * Extends the kiosk base activity with several pieces: a receiver that closes the activity on an
 * app-wide close broadcast, action bar setup driven by string resources, Home button handling,
 * keyboard hiding, and a helper that opens the page viewer for a magazine. The receiver is
 * registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.evnorix.epviewer.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dd.plist.NSDictionary;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.engine.ScreenSlideActivity;
import com.evnorix.epviewer.util.PathUtils;

public abstract class ActBase1 extends ActBase0 {

	private KillReceiver kill_receiver;

	/**
	 * Finishes the activity that registered it and ignores the contents of the intent.
	 */
	private final class KillReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
	
	/**
	 * Compares by code only, in String order, so two languages with the same code compare as equal
	 * whatever their titles.
	 */
	protected class Language implements Comparable<Language> {
		String code;
		String title;
		public int compareTo(Language lang) {
			return code.compareTo(lang.code);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		kill_receiver = new KillReceiver();
		// IntentFilter.create treats its second argument as a data MIME type, so a broadcast
		// matches only when it carries both the action "close the app" and that type.
		IntentFilter filter = IntentFilter.create("close the app", "content://mipade");
		registerReceiver(kill_receiver, filter);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		// the logo is set here only when kWall is false
		if(this.getString(R.string.kWall).equals("false")) {
			actionBar.setLogo(R.drawable.ic_logo);
		}
		// Replaces the earlier setDisplayUseLogoEnabled(true); the logo and the home area show
		// only when kShowLogoInBar is exactly "true".
		actionBar.setDisplayUseLogoEnabled(this.getString(R.string.kShowLogoInBar).equals("true"));
		actionBar.setDisplayShowHomeEnabled(this.getString(R.string.kShowLogoInBar).equals("true"));
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// this depends on onCreate having reached the registration.
		unregisterReceiver(kill_receiver);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The Home button closes this activity
				finish();
				// Returning true marks the item as handled; all other items go to the superclass.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * settings must be non-null. Its multiscroll, double_page and page_per_page strings are passed
	 * to the viewer unchanged, while the file name and path are worked out from mag_id.
	 */
	protected void openMagazine(
			String cat_id,
			String mag_id,
			String mag_title,
			String goto_page,
			String search_phrase,
			NSDictionary settings) {

		PathUtils pathUtils = new PathUtils(this);
		String magazine_pdf = pathUtils.getMagazineFilename(mag_id);
		String magazine_path = pathUtils.getMagazinePath(mag_id);

		String multiscroll = settings.getString("multiscroll");
		String double_page = settings.getString("double_page");
		String page_per_page = settings.getString("page_per_page");
		
		Intent intent_p = new Intent(this, ScreenSlideActivity.class);
		// REORDER_TO_FRONT brings an existing viewer instance forward instead of starting a new
		// one, and SINGLE_TOP avoids a duplicate when the viewer is already on top.
		intent_p.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent_p.putExtra("catalogue_id", cat_id);
		intent_p.putExtra("magazine_pdf", magazine_pdf);
		intent_p.putExtra("magazine_path", magazine_path);
		intent_p.putExtra("magazine_id", mag_id);
		intent_p.putExtra("magazine_title", mag_title);
		intent_p.putExtra("search_phrase", search_phrase);
		intent_p.putExtra("goto_page", goto_page);
		intent_p.putExtra("multiscroll", multiscroll);
		intent_p.putExtra("double_page", double_page);
		intent_p.putExtra("page_per_page", page_per_page);
		startActivity(intent_p);
	}
	

	@Override
	public void hideKeyboard(View txtSearch) {
		// Hides the soft keyboard attached to the window that holds txtSearch; flags 0 adds no
		// extra conditions.
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}
	
	
	
}
