/*
 * Works on one activity, cast to KioskClientActivity, which owns the lists, views and billing
 * connection that these methods fill or read. readData fetches the publication list as a property
 * list, saves a copy on disk, and filters it into the client's item list before calling
 * initKioskFinished; when the connection fails, it falls back to the saved copy. globalSearch
 * queries the search index and shows the hits in the bookmarks list. The account list reads and
 * buys the subscription through the bound billing service, so doInAppBinding must come first and
 * doInAppUnbinding pairs with it.
 */
package com.evnorix.epviewer.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.evnorix.epviewer.AppEpViewer;
import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.SearchDB;
import com.evnorix.epviewer.activity.AuthorizationListener;

import eu.alnerio.android.os.compat.PListReaderAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.util.ArrayList;

/**
 * Kiosk services shared by the kiosk screens and the wall: the publication list, the global search
 * and the account list over the in-app billing service. The activity must implement
 * KioskClientActivity and AdapterView.OnItemClickListener (it receives the list clicks).
 */
public class KioskUtils {

	/**
	 * Only getPbarLoading and getTxtSearch are checked for null here; the other views must exist
	 * whenever their feature is used.
	 */
	public interface KioskClientActivity {
		void initKioskFinished();
		String getLang();
		String getCatalogueId();
		void enableSubMenus(boolean enable);
		ProgressBar getPbarLoading();
		ListView getLstBookmarks();
		ListView getLstAccount();
		void hideSummaries();
		void hideBookmarks();
		void alert(int title, int message);
		String getMagazinePath(String magID);
		EditText getTxtSearch();
		void hideKeyboard(View txtSearch);
		ArrayList<NSDictionary> getAllItems();
		IInAppBillingService getService();
		ServiceConnection getServiceConn();
	}

	/**
	 * Billing API version passed to every in-app billing call.
	 */
	private static final int BILLING_API = 3;
	/**
	 * Request code under which the purchase screen's result comes back to the activity.
	 */
	private static final int REQUEST_BUY = 1001;

	private Activity activity;
	private KioskClientActivity client;
	private PathUtils pathUtils;
	/**
	 * Records whether bindService succeeded, so that unbinding happens only after a successful
	 * bind.
	 */
	private boolean bound = false;

	public KioskUtils(Activity activity, PathUtils pathUtils) {
		this.activity = activity;
		// Construction fails with a ClassCastException if the activity does not implement
		// KioskClientActivity.
		this.client = (KioskClientActivity) activity;
		this.pathUtils = pathUtils;
	}

	// Kiosk list: kept in the kiosk file, which is read back when offline.
	public void readData() {
		showProgress(View.VISIBLE);
		PListReaderAsyncTask.PListSpec spec = new PListReaderAsyncTask.PListSpec();
		// KioskReader handles the reply asynchronously, so readData returns before any data
		// arrives.
		spec.url = AppEpViewer.getWebServiceURL(activity) + "&action=getPublications";
		new KioskReader().start(activity, spec);
	}

	private void showProgress(int visibility) {
		if (client.getPbarLoading() != null) {
			client.getPbarLoading().setVisibility(visibility);
		}
	}

	/**
	 * Refills the client's own list in place, so the object the client holds stays the one it
	 * reads. A null catalogue id keeps every publication; otherwise only those whose id_catalogue
	 * equals it are kept.
	 */
	private void initItems(NSArray data) {
		ArrayList<NSDictionary> items = client.getAllItems();
		String catalogue_id = client.getCatalogueId();
		items.clear();
		for (NSObject obj : data.getArray()) {
			NSDictionary dict = (NSDictionary) obj;
			if (catalogue_id == null || catalogue_id.equals(dict.getString("id_catalogue"))) {
				items.add(dict);
			}
		}
		client.initKioskFinished();
	}

	private class KioskReader extends PListReaderAsyncTask {

		@Override
		public void onSuccess(PListReaderAsyncTask.PListSpec... specs) {
			showProgress(View.GONE);
			NSArray data = (NSArray) specs[0].plist;
			try {
				// The kiosk directory is created before the writer opens the file inside it.
				new File(pathUtils.getKioskPath()).mkdirs();
				FileWriter fw = new FileWriter(pathUtils.getKioskFilename());
				fw.write(data.toXMLPropertyList());
				fw.close();
			} catch (Exception ex) {
				// the kept copy only serves offline starts
			}
			// The items are built even when saving the copy failed.
			initItems(data);
		}

		@Override
		public void onException(Exception ex) {
			showProgress(View.GONE);
			// Only a failed connection falls back to the saved copy; any other exception just
			// hides the progress bar.
			if (!(ex instanceof ConnectException)) {
				return;
			}
			NSArray data;
			try {
				// A missing or unreadable copy lands in the catch below, which offers the user a
				// retry or closes the screen.
				data = (NSArray) PropertyListParser.parse(new File(pathUtils.getKioskFilename()));
			} catch (Exception ex2) {
				new AlertUtils(activity).alertNoInternet(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button retries, any other closes the screen.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							readData();
						} else {
							activity.finish();
						}
					}
				});
				return;
			}
			initItems(data);
		}

		@Override
		public void onError(int code, String message) {
			// A server error hides the progress bar and leaves the current items as they were.
			showProgress(View.GONE);
		}
	}

	// Global search: push_page gives 0-based pages (the reader's), else the stored 1-based ones.
	public void globalSearch(String query) {
		globalSearch(query, true);
	}

	public void globalSearch(String query, boolean push_page) {
		if (client.getTxtSearch() != null) {
			client.hideKeyboard(client.getTxtSearch());
		}
		client.hideSummaries();

		// Every word becomes a prefix term, as in the reader's search.
		String match = "";
		// For the query "  red  car " the trim and split give red and car, so match becomes "red*
		// car*" once trimmed; an empty query gives the single term "*".
		for (String word : query.trim().split("\\s+")) {
			match += word + "* ";
		}
		ArrayList<NSDictionary> result;
		try {
			// With kSearchV2 set to "true" the app database is queried; any other value uses the
			// separate search database from PathUtils.
			if ("true".equals(activity.getString(R.string.kSearchV2))) {
				result = SearchDB.query(Database.open(activity), null, match.trim(), push_page);
			} else {
				result = SearchDB.query(pathUtils.getSearchDb(), null, match.trim(), push_page);
			}
		} catch (SQLException ex) {
			// no search data yet, or a query the index cannot parse
			result = new ArrayList<NSDictionary>();
		}
		// An empty result shows an alert and leaves the current list untouched.
		if (result.size() == 0) {
			client.alert(R.string.alert_empty_search_result_title, R.string.alert_empty_search_result_message);
			return;
		}

		SearchAdapter adapter = new SearchAdapter(activity, push_page);
		for (NSDictionary hit : result) {
			String id = hit.getString("id_magazine");
			// Item is an inner class of SearchAdapter, so it has to be created through an adapter
			// instance.
			SearchAdapter.Item item = adapter.new Item();
			item.dict = new NSDictionary();
			item.dict.put("id_publication", id);
			item.dict.put("page", hit.getString("page"));
			item.dict.put("snippet", hit.getString("snippet"));
			// The title comes from the first of the client's items with a matching id_publication;
			// without a match, the row shows only the page label.
			for (NSDictionary pub : client.getAllItems()) {
				if (id.equals(pub.getString("id_publication"))) {
					item.dict.put("title", pub.getString("title"));
					break;
				}
			}
			adapter.add(item);
		}
		ListView lst = client.getLstBookmarks();
		lst.setAdapter(adapter);
		// Clicks go to the activity, which must implement OnItemClickListener or this cast fails.
		lst.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
		lst.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows one hit per row: the snippet rendered as HTML, the title with the page label, and the
	 * page's summary image from the publication's folder.
	 */
	public class SearchAdapter extends ArrayAdapter<SearchAdapter.Item> {

		private LayoutInflater inflater;
		private boolean push_page;

		public SearchAdapter(Context context, boolean push_page) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
			this.push_page = push_page;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.row_pdf_summary, parent, false);
			}
			NSDictionary dict = getItem(position).dict;
			// shown and thumbnail pages are 1-based and 0-based whatever push_page gave
			int page = Integer.parseInt(dict.getString("page")) + (push_page ? 1 : 0);
			// Example: a stored page 5 without push_page, or a reader page 4 with it, both show
			// page 5 and load summary_4.png. If that file cannot be decoded, decodeFile returns
			// null and the image is cleared.
			String label = String.format(getContext().getString(R.string.label_page), page);
			String title = dict.getString("title");
			((TextView) view.findViewById(R.id.lbl_title)).setText(Html.fromHtml(dict.getString("snippet")));
			((TextView) view.findViewById(R.id.lbl_info)).setText(title == null ? label : title + " - " + label);
			((ImageView) view.findViewById(R.id.img_thumb)).setImageBitmap(BitmapFactory.decodeFile(
					pathUtils.getMagazinePath(dict.getString("id_publication")) + "/summary_" + (page - 1) + ".png"));
			return view;
		}

		public class Item {
			public NSDictionary dict;
		}
	}

	// Account list over the in-app billing service.
	public void openAccountMenu() {
		// Toggles the list: a visible account list is hidden, and any other state shows it.
		showAccount(client.getLstAccount().getVisibility() != View.VISIBLE);
	}

	public void showAccount(boolean show) {
		if (!show) {
			hideAccount();
			return;
		}
		client.hideBookmarks();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		// The single row reads subscribed or subscribe, based on a live billing query made each
		// time the list opens.
		adapter.add(activity.getString(isSubscribed() ? R.string.label_account_subscribed : R.string.label_account_subscribe));
		ListView lst = client.getLstAccount();
		lst.setAdapter(adapter);
		lst.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
		lst.setVisibility(View.VISIBLE);
	}

	public void hideAccount() {
		client.getLstAccount().setVisibility(View.GONE);
	}

	/**
	 * Called by the activity with the tapped list's adapter. Only the subscribe label starts a
	 * purchase, so tapping the subscribed row just closes the list.
	 */
	public void onItemClick(ArrayAdapter<?> adapter, int position) {
		hideAccount();
		if (activity.getString(R.string.label_account_subscribe).equals(adapter.getItem(position))) {
			purchase();
		}
	}

	private void purchase() {
		try {
			Bundle buy = client.getService().getBuyIntent(BILLING_API, activity.getPackageName(),
					activity.getString(R.string.kSubscriptionSku), "subs", null);
			PendingIntent intent = buy.getParcelable("BUY_INTENT");
			// The purchase screen starts only for response code 0 with an intent present; every
			// other outcome, exceptions included, falls through to the alert.
			if (buy.getInt("RESPONSE_CODE") == 0 && intent != null) {
				activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception ex) {
			// no billing service, or it refused
		}
		client.alert(R.string.title_account, R.string.alert_billing_unavailable);
	}

	/**
	 * Any exception, a non-zero response code or a missing SKU list counts as not subscribed.
	 */
	private boolean isSubscribed() {
		try {
			Bundle owned = client.getService().getPurchases(BILLING_API, activity.getPackageName(), "subs", null);
			ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			return owned.getInt("RESPONSE_CODE") == 0 && skus != null
					&& skus.contains(activity.getString(R.string.kSubscriptionSku));
		} catch (Exception ex) {
			return false;
		}
	}

	// One subscription covers every catalogue.
	public void checkSubscription(String catalogId, AuthorizationListener listener) {
		// catalogId is not consulted. The answer comes from the billing query alone, and exactly
		// one of the listener's two methods runs.
		if (isSubscribed()) {
			listener.authorized();
		} else {
			listener.unauthorized();
		}
	}

	public void doInAppBinding() {
		// Binds the Google Play billing service by action name, limited to its package.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = activity.bindService(intent, client.getServiceConn(), Context.BIND_AUTO_CREATE);
	}

	public void doInAppUnbinding() {
		if (bound) {
			activity.unbindService(client.getServiceConn());
			// Reset so that a second call does nothing.
			bound = false;
		}
	}
}
