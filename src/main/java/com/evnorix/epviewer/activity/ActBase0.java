/*
 * Gives the kiosk client callbacks empty or null defaults, so subclasses override only what they
 * use, and creates the path and kiosk helpers for each activity. onCreate builds PathUtils first
 * because KioskUtils takes it as an argument, then asks KioskUtils to bind in-app billing.
 * onDestroy asks it to unbind. The billing service reference is static and is set only by the
 * shared connection callbacks.
 */
package com.evnorix.epviewer.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSDictionary;
import com.evnorix.epviewer.util.AlertUtils;
import com.evnorix.epviewer.util.KioskUtils;
import com.evnorix.epviewer.util.PathUtils;

import java.util.ArrayList;

/*
 * Base activity providing default implementations of the kiosk client callbacks
 *
 */

public abstract class ActBase0 extends ActDebug implements
		KioskUtils.KioskClientActivity {

	private static final String TAG = "com.evnorix.epviewer.activity.ActBase0";

	/**
	 * Created in onCreate, so both getters return null before onCreate runs.
	 */
	private KioskUtils kioskUtils;
	private PathUtils pathUtils;

	protected KioskUtils getKioskUtils() {
		return kioskUtils;
	}
	protected PathUtils getPathUtils() {
		return pathUtils;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathUtils = new PathUtils(this);
		kioskUtils = new KioskUtils(this, pathUtils);
		kioskUtils.doInAppBinding();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		kioskUtils.doInAppUnbinding();
	}

	//implement Kiosk
	@Override
	public void initKioskFinished() {}
	
	@Override
	public String getLang() { return null; }

	@Override
	public String getCatalogueId() { return null; }

	@Override
	public void enableSubMenus(boolean enable) {}

	@Override
	public ProgressBar getPbarLoading() { return null; }

	@Override
	public ListView getLstBookmarks() { return null; }

	@Override
	public ListView getLstAccount() { return null; }

	@Override
	public void hideSummaries() {}

	@Override
	public void hideBookmarks() {}

	/**
	 * Creates a new AlertUtils on each call and shows the given title and message resources.
	 */
	@Override
	public void alert(int title, int message) {
		new AlertUtils(this).alert(title, message);
	}

	@Override
	public String getMagazinePath(String magID){ return null; }

	@Override
	public EditText getTxtSearch() { return null; }

	@Override
	public void hideKeyboard(View txtSearch) {}
	
	@Override
	public ArrayList<NSDictionary> getAllItems() { return null; }
	
	
	
	/**
	 * Static, so all instances of these activities share one reference. It is null until
	 * onServiceConnected runs and becomes null again after a disconnect.
	 */
	private static IInAppBillingService mService;
	private static ServiceConnection mServiceConn = new ServiceConnection() {
	    @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       // Wraps the raw binder in the billing interface so that calls go through its proxy.
	       mService = IInAppBillingService.Stub.asInterface(service);
	
	   }
	};

	/**
	 * May return null while the service is not connected, so callers must check the result.
	 */
	@Override
	public IInAppBillingService getService() {  return mService; }

	@Override
	public ServiceConnection getServiceConn() { return mServiceConn; }

}
