/*
 * Drives the magazine kiosk screen: a grid of issue covers topped by one header row that holds a
 * download panel, the all/downloaded toggles, a search field and the language, year and tag filter
 * buttons. all_items holds every known issue as an NSDictionary, and filterLangYearTag or
 * showDownloaded copy the matching entries into items, which GridAdapter renders with position 0
 * as the header. Covers come from disk or from the file service through CoverReader, which drops
 * results meant for holders that were rebound in the meantime. A tap on a cover, bookmark, summary
 * or search hit opens the issue when it is ready on disk, and otherwise starts ActMagazine to
 * download it. The last opened issue is kept in preferences so a later start can reopen it.
 */
package com.evnorix.epviewer.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.evnorix.epviewer.AppEpViewer;
import com.evnorix.epviewer.Bookmarks;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.util.AlertUtils;
import com.evnorix.epviewer.util.BitmapUtils;
import com.evnorix.epviewer.util.KioskUtils;
import com.evnorix.epviewer.util.PathUtils;
import com.evnorix.epviewer.widget.DownloadView;
import com.evnorix.epviewer.widget.IcoMoonFontSpan;

import eu.alnerio.android.os.compat.FileReaderAsyncTask;
import eu.alnerio.android.os.compat.PListReaderAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kiosk Activity
 */
public class ActKiosk extends ActBase1 implements View.OnClickListener, AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, DownloadView.MagazineListener {

	/**
	 * Values of kiosk_list, which is saved under the preference key "kiosk_list";
	 * initKioskFinished uses it to choose between the filtered full list and only the issues
	 * already on disk.
	 */
	private static final int KIOSK_LIST_ALL = 0;
	private static final int KIOSK_LIST_DOWNLOADED = 1;
	private static final String TAG = ActKiosk.class.getName();

	/**
	 * Overlay views start hidden in onCreate. The bookmarks and summaries lists use this activity
	 * as their item click listener, and onItemClick tells them apart by adapter type.
	 */
	private StickyGridHeadersGridView lst_summary;
	private ListView lst_bookmarks, lst_account;
	private ProgressBar pbar_loading;
	private MenuItem mnu_bookmarks;
	private EditText txt_search;
	private GridAdapter adp_grid;

	/**
	 * Selected language. preparePopupMenus picks it from the collected languages and the language
	 * popup changes it; filterLangYearTag and getLang read its code, so it must be set before
	 * either runs.
	 */
	private Language lang;
	private ArrayList<Language> langs;

	/**
	 * Selected year and month as strings, where an empty value means no filter. month holds the
	 * zero-based Calendar month, which is what both the picker and the kMonthFilter default
	 * produce.
	 */
	private String year = "";
	private String month = "";
	private ArrayList<String> years;

	private String tag = ""; //currently selected tag
	/**
	 * Sorted distinct tags. setupTagPopupMenu inserts the all label at index 0, so popup item
	 * orders stay equal to indices in this list.
	 */
	private ArrayList<String> tags;

	private PopupMenu mnu_popup;
	private RecyclerView grid_kiosk;
	private BookmarksAdapter adp_bookmarks;
	/**
	 * Flattened table-of-contents rows built by initSummaries; positions in the summaries grid
	 * index this list directly in onItemClick.
	 */
	private ArrayList<SummaryItem> summary_items;
	private int kiosk_list;
	private DatePicker year_month_picker;

	/**
	 * all_items is every issue the kiosk knows. items is the subset the grid shows, with entry 0
	 * bound as the header row. item_keys maps id_publication to the entries that passed the last
	 * language/year/tag filter and limits which summaries are listed.
	 */
	private ArrayList<NSDictionary> all_items;
	private ArrayList<NSDictionary> items;
	private HashMap<String, NSDictionary> item_keys;

	private String catalogue_id = null; //filter to catalogue id to show

	/**
	 * When the launching intent sets open_new, the intent is held until initKioskFinished, because
	 * the requested issue can only be looked up once all_items is filled.
	 */
	private boolean open_new = false;
	private Intent open_new_intent = null;

	/**
	 * Restores the all/downloaded choice, configures the grid so the header spans a full row,
	 * hides every overlay, reads the intent extras and feature flags, and then opens or downloads
	 * a requested or previously opened issue.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_kiosk);

		getKioskUtils().readData();

		this.kiosk_list = getPreferences(MODE_PRIVATE).getInt("kiosk_list", KIOSK_LIST_ALL);

		grid_kiosk = (RecyclerView) findViewById(R.id.grid_kiosk);
		GridLayoutManager glm = (GridLayoutManager) grid_kiosk.getLayoutManager();
		glm.setSpanCount(getResources().getInteger(R.integer.grid_spans));
		// Position 0 is the header row and takes every span; all other positions take one. With 3
		// spans, position 0 fills a row and positions 1 to 3 share the next row.
		glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			public int getSpanSize(int position) {
				return position == 0 ? glm.getSpanCount() : 1;
			}
		});

		pbar_loading = (ProgressBar) findViewById(R.id.pbar_loading);

		findViewById(R.id.lst_tags).setVisibility(View.GONE);

		lst_bookmarks = (ListView) findViewById(R.id.lst_bookmarks);
		lst_bookmarks.setVisibility(View.GONE);

		lst_summary = (StickyGridHeadersGridView) findViewById(R.id.lst_summary);
		lst_summary.setVisibility(View.GONE);

		year_month_picker = (DatePicker) findViewById(R.id.year_month_picker);
		year_month_picker.setVisibility(View.GONE);

		lst_account = (ListView) findViewById(R.id.lst_account);
		lst_account.setVisibility(View.GONE);

		adp_grid = new GridAdapter(this);

		all_items = new ArrayList<NSDictionary>();
		items = new ArrayList<NSDictionary>();
		item_keys = new HashMap<String, NSDictionary>();

		//check if a magazine was requested by the starting intent
		final Intent intent = getIntent();
		// open_current is true when there is no intent, but false when an intent is present
		// without the extra.
		String magazine_id = null, magazine_title = null, page_no = null;
		boolean open_current = true;
		if (intent != null) {
			catalogue_id = intent.getStringExtra("catalogue_id");

			magazine_id = intent.getStringExtra("magazine_id");
			magazine_title = intent.getStringExtra("magazine_title");
			page_no = intent.getStringExtra("page_no");
			open_current = intent.getBooleanExtra("open_current", false);
			this.open_new = intent.getBooleanExtra("open_new", false);

			if (this.open_new) {
				this.open_new_intent = intent;
			}
		}

		years = new ArrayList<String>();
		langs = new ArrayList<Language>();
		tags = new ArrayList<String>();

       // Feature flags come from string resources. Boolean.parseBoolean treats anything other than
       // "true" (ignoring case) as false, while kWall is compared exactly with "true".
       if (Boolean.parseBoolean(getString(R.string.kCatalogue))) {
           getActionBar().setDisplayHomeAsUpEnabled(true);
       }

       if (getString(R.string.kWall).equals("true")){
           ActionBar ab = getActionBar();
           ab.setDisplayHomeAsUpEnabled(true);
           ab.setIcon(android.R.color.transparent);
       }

		// Without an explicit magazine_id, the last opened issue stored in preferences is used. A
		// ready issue opens at page_no; otherwise the matching entry in all_items is sent to the
		// download screen, and an id that is not in the list does nothing.
		if (open_current) {
			if (magazine_id == null) {
				magazine_id = getPreferences(MODE_PRIVATE).getString("current_magazine_id", null);
				magazine_title = getPreferences(MODE_PRIVATE).getString("current_magazine_title", null);
			}

			if (magazine_id != null) {
				if (getPathUtils().isMagazineReady(magazine_id)) {
					openMagazine(magazine_id, magazine_title, page_no);
				} else {
					for (final NSDictionary obj : all_items) {
						final String id = obj.getString("id_publication");
						if (magazine_id.equals(id)) {
							downloadMagazine(obj);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the live list rather than a copy, so whatever is added through it is what
	 * preparePopupMenus, filterLangYearTag and the id lookups read.
	 */
	@Override
	public ArrayList<NSDictionary> getAllItems() {
		return all_items;
	}

	@Override
	public ProgressBar getPbarLoading() {
		return pbar_loading;
	}

	@Override
	public ListView getLstBookmarks() {
		return lst_bookmarks;
	}

	@Override
	public ListView getLstAccount() {
		return lst_account;
	}

	@Override
	public EditText getTxtSearch(){
		return txt_search;
	}

	@Override
	public String getCatalogueId() {
		return catalogue_id;
	}

	/**
	 * Needs lang to have been chosen by preparePopupMenus first.
	 */
	@Override
	public String getLang() {
		return lang.code;
	}

	@Override
	public String getMagazinePath(final String id) {
		return getPathUtils().getMagazinePath(id);
	}

	/**
	 * Rebuilds the options menu so that onPrepareOptionsMenu recounts the bookmarks after
	 * returning from another screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		invalidateOptionsMenu();
	}

	/**
	 * Only replaces the stored intent; onBackPressed later copies its extras when going back to
	 * the catalogue.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 1001 carries an in-app purchase result and always ends by showing the account
		// button again. Request 0 comes from the ActMagazine download screen: on success it
		// refreshes the covers and opens the issue at page -1, and a result of -2 calls
		// showAccount(false).
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				// handle purchase result
				try {
					final JSONObject jo = new JSONObject(purchaseData);
					final String sku = jo.getString("productId");
					final StringBuilder sb = new StringBuilder("You have bought the ");
					sb.append(sku).append(". Excellent choice, adventurer!");
				} catch (JSONException e) {
				}
			}

			// re-display button
			getKioskUtils().showAccount(true);

		} else if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			// refresh issues
			adp_grid.notifyDataSetChanged();

			// open magazine
			openMagazine(data.getStringExtra("magazine_id"), data.getStringExtra("magazine_title"), "-1");
		} else if (requestCode == 0 && resultCode == -2) {
			getKioskUtils().showAccount(false);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * When kWall is exactly "false", back does not use the default handling. It first closes an
	 * open year/month picker, then in catalogue mode brings ActCatalogue to the front with this
	 * intent's extras, and otherwise sends a broadcast asking the app to close. For any other
	 * kWall value the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (getString(R.string.kWall).equals("false")) {
            if (year_month_picker.getVisibility() == View.VISIBLE) {
                year_month_picker.setVisibility(View.GONE);
                return;
            } else if (Boolean.parseBoolean(getString(R.string.kCatalogue))) {
                hideBookmarks();
                // SINGLE_TOP together with REORDER_TO_FRONT reuses an existing catalogue instance
                // instead of stacking a new one. show_close_menu is copied explicitly, with false
                // as the default.
                final Intent intent = new Intent(this, ActCatalogue.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtras(getIntent());
                final Intent my_intent = getIntent();
                if(my_intent != null){
                    final boolean show_close_menu = my_intent.getBooleanExtra("show_close_menu", false);
                    intent.putExtra("show_close_menu", show_close_menu);
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("close the app");
                intent.setType("content://mipade");
                sendBroadcast(intent);
            }
        } else
            super.onBackPressed();
    }

	/**
	 * Every click first closes the year/month picker. The cover image and the delete button carry
	 * their issue NSDictionary as the view tag, which onBindViewHolder sets.
	 */
	@Override
	public void onClick(final View view) {
		hideYearMonthPicker();
		switch (view.getId()) {
		case R.id.btn_all:
			showAll();
			break;

		case R.id.btn_downloaded:
			showDownloaded();
			break;

		case R.id.btn_delete:
			final NSDictionary dict_deletion = (NSDictionary) view.getTag();
			final String id_current = dict_deletion.getString("id_publication");
			final String title = dict_deletion.getString("title");

			deleteMagazine(id_current, title, null);
			break;

		case R.id.img_cover:
			//hide account button if visible
			getKioskUtils().hideAccount();

			final NSDictionary dict_mag = (NSDictionary) view.getTag();
			final String id_click = dict_mag.getString("id_publication");
			if (getPathUtils().isMagazineReady(id_click)) {
				openMagazine(id_click, dict_mag.getString("title"), "-1");
			} else {
				// Stamps the current catalogue id on the entry so downloadMagazine can pass it on
				// to the download screen as catalog_id.
				dict_mag.put("id_catalogue", catalogue_id);
				downloadMagazine(dict_mag);
			}
			break;
		}
	}

	/**
	 * Routes taps from three kinds of list by adapter type: the sticky summaries grid, the
	 * bookmarks list and the global search list. Any other ArrayAdapter is handed to the kiosk
	 * utilities. Each path finds the issue in all_items by id and then opens or downloads it; an
	 * id that is not in all_items does nothing.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		hideYearMonthPicker();
		if (parent.getAdapter() instanceof StickyGridHeadersBaseAdapterWrapper) {
			hideSummaries();

			final SummaryItem si = summary_items.get(position);
			// Summary pages are one-based. Subtracting one gives the zero-based form that
			// bookmarks also use, so page "5" becomes "4".
			final int page_no = Integer.parseInt(si.getPage()) - 1;
			final String magazine_id = si.getMagazineId();

			//find in magazine list
			NSDictionary magazine = null;
			for (final NSDictionary obj : all_items) {
				final String id_obj = obj.getString("id_publication");
				if (magazine_id.equals(id_obj)) {
					magazine = obj;
					if (getPathUtils().isMagazineReady(magazine_id)) {
						openMagazine(magazine_id, si.getTitle(), String.valueOf(page_no));
					} else {
						downloadMagazine(magazine);
					}
					return;
				}
			}
		} else {
			// Both the bookmarks list and the search list use ArrayAdapters, and the bookmarks
			// list is hidden before the tap is handled.
			final ArrayAdapter<?> adapter = (ArrayAdapter<?>) parent.getAdapter();
			hideBookmarks();

			if (adapter instanceof BookmarksAdapter) {
				final Bookmarks.Bookmark bm = ((BookmarksAdapter.Item) adapter.getItem(position)).bm;
				//find in magazine list
				NSDictionary magazine = null;
				final String id_magazine = bm.magazine_id;

				for (final NSDictionary obj : all_items) {
					final String id_obj = obj.getString("id_publication");
					if (id_magazine.equals(id_obj)) {
						magazine = obj;
						if (getPathUtils().isMagazineReady(id_magazine)) {
							openMagazine(id_magazine, magazine.getString("title"), bm.page_no);
						} else {
							downloadMagazine(magazine);
						}
						return;
					}
				}
			} else if (adapter instanceof KioskUtils.SearchAdapter) {
				final KioskUtils.SearchAdapter.Item item = (KioskUtils.SearchAdapter.Item) adapter.getItem(position);
				final String id_magazine = item.dict.getString("id_publication");

				NSDictionary magazine = null;
				for (final NSDictionary obj : all_items) {
					final String id_obj = obj.getString("id_publication");
					if (id_magazine.equals(id_obj)) {
						magazine = obj;
						if (getPathUtils().isMagazineReady(id_magazine)) {
							openMagazine(id_magazine, item.dict.getString("title"), item.dict.getString("page"));
						} else {
							downloadMagazine(magazine);
						}
						return;
					}
				}
			} else {
				getKioskUtils().onItemClick(adapter, position);
			}
		}
	}

	/**
	 * Menu titles are single glyphs from the icon font. Bookmarks start disabled, and
	 * onPrepareOptionsMenu enables them when any exist. The account and news items are shown only
	 * when their flag strings parse as true.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final IcoMoonFontSpan imfs = new IcoMoonFontSpan(this);

		getMenuInflater().inflate(R.menu.kiosk, menu);

		mnu_bookmarks = menu.findItem(R.id.mnu_kiosk_bookmarks);
		mnu_bookmarks.setTitle(imfs.span("\ue901"));
		mnu_bookmarks.setEnabled(false);

		final MenuItem mnu_account = menu.findItem(R.id.mnu_kiosk_account);
		mnu_account.setTitle(imfs.span("\ue90e"));
		final boolean account_enabled = Boolean.parseBoolean(getString(R.string.kAccountEnabled));
		mnu_account.setVisible(account_enabled);

		final MenuItem mnu_news = menu.findItem(R.id.mnu_kiosk_news);
		mnu_news.setTitle(imfs.span("\ue915"));
		final boolean news_enabled = Boolean.parseBoolean(getString(R.string.kNewsEnabled));
		mnu_news.setVisible(news_enabled);

		return true;
	}

	/**
	 * Prepares the popup sources and default filter values before showAll or showDownloaded run,
	 * because filtering reads lang, year and tag. The adapter is attached afterwards, so the
	 * grid's first bind already sees filtered data.
	 */
	@Override
	public void initKioskFinished() {
		//prepare popup menus
		preparePopupMenus();

		//init issue list
		if (kiosk_list == KIOSK_LIST_ALL) {
			showAll();
		} else {
			showDownloaded();
		}

		//set adapter
		grid_kiosk.setAdapter(adp_grid);

		//check for new intent
		if (open_new && open_new_intent != null) {
			// Cleared first, so the open_new request is handled only once even if this method runs
			// again.
			open_new = false;

			catalogue_id = open_new_intent.getStringExtra("catalogue_id");

			final String magazine_id = open_new_intent.getStringExtra("magazine_id");
			final String page_no = open_new_intent.getStringExtra("page_no");
			if (magazine_id != null) {
				String year = null, title = null, language_legend = null;
				// loadMagazineConfig returns null for an id that is not in all_items. In that case
				// a ready issue still reaches openMagazine, which then opens nothing, and an issue
				// that is not ready is not downloaded.
				final NSDictionary magazine = loadMagazineConfig(magazine_id);
				if (magazine != null) {
					year = magazine.getString("year"); // TODO currently not used
					title = magazine.getString("title");
					language_legend = magazine.getString("language_legend"); // TODO currently not used
				}

				//if magazine is already downloaded, then open it
				if (getPathUtils().isMagazineReady(magazine_id)) {
					openMagazine(magazine_id, title, page_no);
					return;
				}
				//download magazine, if the list knows it
				if (magazine != null) {
					downloadMagazine(magazine);
				}
			}
		}
	}

	/**
	 * Rereads the bookmarks for this client and catalogue each time the menu is prepared, so the
	 * bookmarks item is enabled exactly when at least one bookmark exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// init if not yet done
		Bookmarks.init(this);
		Bookmarks.read(getString(R.string.kClient), catalogue_id, null);

		//check number of bookmarks
		if (Bookmarks.size() == 0) {
			mnu_bookmarks.setEnabled(false);
		} else {
			mnu_bookmarks.setEnabled(true);
		}

		//enable / disable Filter, sort... sub-menu
		enableSubMenus(kiosk_list == KIOSK_LIST_ALL);

		return true;
	}

	/**
	 * Every action except the account item closes the account panel first. Home behaves like back,
	 * and news opens ActWebPage on the web service URL with the news flag appended.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		// hide account menu if opened in case other actions are activated
		if (id != R.id.mnu_kiosk_account) {
			getKioskUtils().hideAccount();
		}

		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.mnu_kiosk_bookmarks:
			showBookmarks();
			break;

		case R.id.mnu_kiosk_account:
			getKioskUtils().openAccountMenu();
			break;

		case R.id.mnu_kiosk_news:
			final Intent intent = new Intent(this, ActWebPage.class);
			final String link = AppEpViewer.getWebServiceURL(this) + "&epserviceNewsLink=true";
			intent.putExtra(ActWall.WEB_LINK, link);
			startActivity(intent);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Handles the filter popups built by KioskHeaderViewHolder. Each popup item's order equals its
	 * index in langs, years or tags, so item.getOrder() picks the value. Choosing any filter
	 * switches to the full list, and only the language choice is saved to preferences, under
	 * "lang".
	 */
	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnu_lang:
			kiosk_list = KIOSK_LIST_ALL;
			lang = langs.get(item.getOrder());
			getPreferences(MODE_PRIVATE).edit().putString("lang", lang.code).apply();
			showLangYearTag();
			item.setChecked(true);
			adp_grid.notifyDataSetChanged();
			return true;

		case R.id.mnu_year:
			kiosk_list = KIOSK_LIST_ALL;
			year = years.get(item.getOrder());
			showLangYearTag();
			item.setChecked(true);
			adp_grid.notifyDataSetChanged();
			return true;

		case R.id.mnu_tag:
			kiosk_list = KIOSK_LIST_ALL;
			tag = tags.get(item.getOrder());
			showLangYearTag();
			item.setChecked(true);
			adp_grid.notifyDataSetChanged();
			return true;

		}
		return false;
	}

	// open the magazine screen which downloads the magazine
	private void downloadMagazine(final NSDictionary dict_mag) {
		// Starts ActMagazine with request code 0, and onActivityResult handles the result.
		// cover_path and magazine_path both receive the issue directory. Only an abo value that
		// parses to exactly 1.0 ("1" or "1.0") turns on check_subscription; a missing or
		// non-numeric value throws and counts as 0.
		final String magazine_id = dict_mag.getString("id_publication");
		final String catalog_id = dict_mag.getString("id_catalogue");
		final PathUtils pu = getPathUtils();
		final Intent intent = new Intent(this, ActMagazine.class);
		intent.putExtra("cover_path", pu.getMagazinePath(magazine_id));
		intent.putExtra("magazine_path", pu.getMagazinePath(magazine_id));
		intent.putExtra("catalog_id", catalog_id);
		intent.putExtra("magazine_id", magazine_id);
		intent.putExtra("page_no", dict_mag.getString("page"));
		if (dict_mag.getString("title") == null) {
			intent.putExtra("title", "Cannot determine magazine name");
		} else {
			intent.putExtra("title", dict_mag.getString("title"));
		}
		intent.putExtra("info", dict_mag.getString("description"));
		float abo;
		try {
			abo = Float.parseFloat(dict_mag.getString("abo"));
		} catch (final Exception ex) {
			abo = 0.0f;
		}
		intent.putExtra("check_subscription", abo == 1.0f);

		startActivityForResult(intent, 0);
	}

	/**
	 * Toggles a spinner-only DatePicker limited to the range from the start of years.get(0) up to
	 * today, starts it at the selected year and month, and hides its day spinner. The picker is
	 * made visible only as the last step, so any exception on the way, such as an empty year
	 * string or an empty years list, leaves it hidden.
	 */
	private void showYearMonthPicker() {
		if (year_month_picker.getVisibility() == View.VISIBLE) {
			year_month_picker.setVisibility(View.GONE);
			return;
		}
		try {
			// Min date is the start of the first listed year
			final Calendar first_date = GregorianCalendar.getInstance();
			first_date.setTime(new Date());
			first_date.set(Calendar.YEAR, Integer.parseInt(years.get(0)));
			first_date.set(Calendar.MONTH, 0);
			first_date.set(Calendar.DAY_OF_MONTH, 1);
			first_date.set(Calendar.HOUR, 0);
			first_date.set(Calendar.MINUTE, 0);
			first_date.set(Calendar.SECOND, 0);

			// Set max date to today
			final Calendar today = GregorianCalendar.getInstance();
			today.setTime(new Date());
			today.set(Calendar.HOUR, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);

			year_month_picker.setCalendarViewShown(false);
			year_month_picker.setSpinnersShown(true);

			// Initialise control to the selected year and month
			year_month_picker.init(Integer.parseInt(year), Integer.parseInt(month), today.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				public void onDateChanged(final DatePicker view, final int selected_year, final int selected_month, final int day_of_month) {
					// Filter the magazine list by the selected year and month
					year = String.valueOf(selected_year);
					month = String.valueOf(selected_month);
					showLangYearTag();
				}
			});

			// Limit the date picker between the first date and now
			year_month_picker.setMinDate(first_date.getTime().getTime());
			year_month_picker.setMaxDate(today.getTime().getTime());

			//Hide the day of month control
			final Resources res = Resources.getSystem();
			final String day_res_name = "day";
			final String def_package = "android";
			final int day_resource_id = res.getIdentifier(day_res_name, "id", def_package);
			final View day = year_month_picker.findViewById(day_resource_id);
			day.setVisibility(View.GONE);

			//change the text colour of the year and month fields
			setDatePickerTextColour(year_month_picker);

			//And off we go!
			year_month_picker.setVisibility(View.VISIBLE);
		} catch (final Exception e) {
		}
	}

	private void hideYearMonthPicker() {
		if (year_month_picker.getVisibility() == View.VISIBLE) {
			year_month_picker.setVisibility(View.GONE);
		}
	}

	//Sets the text colour of the year and month fields of the date picker
	private void setDatePickerTextColour(final DatePicker pDatePicker) {
		// Look up the system ids of the year and month fields
		final Resources res = Resources.getSystem();
		final String id_year = "year";
		final String id_month = "month";
		final String def_package = "android";
		final int year_resource_id = res.getIdentifier(id_year, "id", def_package);
		final int month_resource_id = res.getIdentifier(id_month, "id", def_package);
		final NumberPicker year_control = (NumberPicker) pDatePicker.findViewById(year_resource_id);
		final NumberPicker month_control = (NumberPicker) pDatePicker.findViewById(month_resource_id);

		setNumberPickerTextColour(year_control);
		setNumberPickerTextColour(month_control);
	}

	/**
	 * Paints the selector wheel and the editable field white. The wheel paint is a private
	 * NumberPicker field reached by reflection, and any failure is ignored, which leaves the
	 * default colour. The work runs once per child, so a picker with no children is left
	 * untouched.
	 */
	private void setNumberPickerTextColour(final NumberPicker np) {
		final int child_count = np.getChildCount();
		// Set the base text colour in the paint field of the selector
		final Resources res = this.getResources();
		final int resource_colour = res.getColor(android.R.color.white);

		for (int i = 0; i < child_count; i++) {
			final View child = np.getChildAt(i);
			try {
				final Field field = np.getClass().getDeclaredField("mSelectorWheelPaint");
				field.setAccessible(true);
				((Paint) field.get(np)).setColor(resource_colour);
				if (child instanceof EditText) {
					((EditText) child).setTextColor(resource_colour);
				}
				np.invalidate();
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Rebuilds the distinct language, year and tag lists from all_items, keeping each one sorted
	 * by inserting at the binarySearch insertion point. A miss returns -(point)-1, so -idx-1
	 * recovers the point: searching "2019" in [2017, 2021] returns -2, and the value is inserted
	 * at 1. Language is searched the same way, so it must be comparable. Afterwards the default
	 * language and year are chosen.
	 */
	private void preparePopupMenus() {
		langs.clear();
		years.clear();
		tags.clear();

		for (final NSDictionary obj : all_items) {
			//add to languages list
			final Language lang = new Language();
			lang.code = obj.getString("language");
			lang.title = obj.getString("language_legend");
			final int idx = Collections.binarySearch(langs, lang);
			if (idx < 0) {
				langs.add(-idx - 1, lang);
			}

			//add to year list
			final String year = obj.getString("year");
			final int idx_year = Collections.binarySearch(years, year);
			if (idx_year < 0) {
				years.add(-idx_year - 1, year);
			}

			//add to tag set
			final NSObject[] arr = obj.getNSArray("tags");
			if (arr != null && arr.length > 0) {
				for (final NSObject obj_tag : arr) {
					final String tag = obj_tag.toString();
					final int idx_tag = Collections.binarySearch(tags, tag);
					if (idx_tag < 0) {
						tags.add(-idx_tag - 1, tag);
					}
				}
			}
		}

		if (langs.size() != 0) {
			// With several languages outside catalogue mode, the list is sorted in descending
			// order and the saved "lang" preference, or else the device language, picks an entry
			// by case-insensitive code. If nothing matches, the first entry after sorting is used.
			// Otherwise the first sorted language is taken.
			if (langs.size() != 1 && !Boolean.parseBoolean(getString(R.string.kCatalogue))) {
				Collections.sort(langs, Collections.reverseOrder());

				final String def = Locale.getDefault().getLanguage();
				final String lang_code = getPreferences(MODE_PRIVATE).getString("lang", def);

				lang = langs.get(0);
				for (final Language obj : langs) {
					if (obj.code.equalsIgnoreCase(lang_code)) {
						lang = obj;
						break;
					}
				}
			} else {
				lang = langs.get(0);
			}
		}

		// A default year is chosen only with kGroupedByYear. With several years the all-years
		// label is added and the list is sorted in descending string order, so year becomes
		// whichever of the label and the years sorts highest. Because years is cleared at the top,
		// the label is never added twice.
		if (years.size() != 0 && Boolean.parseBoolean(getString(R.string.kGroupedByYear))) {
			if (years.size() == 1) {
				year = years.get(0);
			} else {
				years.add(getString(R.string.label_all_years));
				Collections.sort(years, Collections.reverseOrder());
				year = years.get(0);
			}
		}
	}

	/**
	 * Saves the all-list choice, refilters by language, year and tag, and refreshes the grid.
	 */
	private void showAll() {
		kiosk_list = KIOSK_LIST_ALL;
		getPreferences(MODE_PRIVATE).edit().putInt("kiosk_list", kiosk_list).apply();
		showLangYearTag();
		enableSubMenus(true);
	}

	/**
	 * Keeps only issues whose files are ready, regardless of the language, year and tag filters,
	 * and saves the choice. item_keys keeps what the last filter left in it.
	 */
	private void showDownloaded() {
		kiosk_list = KIOSK_LIST_DOWNLOADED;
		getPreferences(MODE_PRIVATE).edit().putInt("kiosk_list", kiosk_list).apply();

		items.clear();
		final PathUtils pu = getPathUtils();
		for (final NSDictionary d : all_items) {
			final String id = d.getString("id_publication");
			if (pu.isMagazineReady(id)) {
				items.add(d);
			}
		}
		// With nothing downloaded the grid would lose its header row, and with it the way back.
		if (items.isEmpty()) {
			showAll();
			return;
		}
		adp_grid.notifyDataSetChanged();

		enableSubMenus(false);
	}

	private void showLangYearTag() {
		filterLangYearTag();
		adp_grid.notifyDataSetChanged();
	}

	/**
	 * Rebuilds items and item_keys together, so the summaries follow the same filter as the grid.
	 * Each item's tags are first collected into a sorted list so that the selected tag can be
	 * found with binarySearch.
	 */
	private void filterLangYearTag() {
		items.clear();
		item_keys.clear();
		for (final NSDictionary obj : all_items) {
			final String lang = obj.getString("language");
			final String year = obj.getString("year");
			final String month = obj.getString("month");

			final NSObject[] arr = obj.getNSArray("tags");
			final ArrayList<String> this_tags = new ArrayList<String>();
			if (arr != null && arr.length > 0) {
				for (final NSObject obj_tag : arr) {
					final String tagname = obj_tag.toString();
					final int tag_idx = Collections.binarySearch(this_tags, tagname);
					if (tag_idx < 0) {
						this_tags.add(-tag_idx - 1, tagname);
					}
				}
			}

			// Matching rules: an item with no language or an empty one matches any language. A
			// year that is null or "All" on the item, an empty selected year, or the all-years
			// label matches every year. Month is compared only while a month is selected. An item
			// without tags always passes, as it does when the selected tag is empty or the all label.
			if (((lang == null || lang.equals("") || lang.equals(this.lang.code)) && ((year == null || year.equals("All") || year.equals(this.year) || this.year.equals("") || this.year.equals(getString(R.string.label_all_years)))) && ((month == null || month.equals("All") || month.equals(this.month) || this.month.equals(""))))
					&& (this_tags.size() == 0 || Collections.binarySearch(this_tags, tag) >= 0 || this.tag.equals("") || this.tag.equals(getString(R.string.label_all_camel)))) {
				// A matching entry joins items and is indexed by id. If two entries share an id,
				// the map keeps only the later one.
				items.add(obj);
				item_keys.put(obj.getString("id_publication"), obj);
			}
		}
	}

	/**
	 * Works as a toggle: an already visible list is hidden instead. The adapter is created once
	 * and rebuilt from the stored bookmarks on later opens, and the summaries overlay is closed
	 * first so only one overlay is shown.
	 */
	private void showBookmarks() {
		if (lst_bookmarks.getVisibility() == View.VISIBLE) {
			hideBookmarks();
			return;
		}

		hideSummaries();

		if (adp_bookmarks == null) {
			adp_bookmarks = new BookmarksAdapter(this);
		} else {
			adp_bookmarks.init();
		}

		lst_bookmarks.setAdapter(adp_bookmarks);
		lst_bookmarks.setVisibility(View.VISIBLE);
		lst_bookmarks.setOnItemClickListener(this);
	}

	/**
	 * Detaching the adapter as well as hiding the list means the next showBookmarks binds freshly
	 * built rows.
	 */
	@Override
	public void hideBookmarks() {
		lst_bookmarks.setVisibility(View.GONE);
		lst_bookmarks.setAdapter(null);
	}

	/**
	 * Toggles the summaries grid; opening it always fetches the summaries again through
	 * readSummaries.
	 */
	private void showSummaries() {
		if (lst_summary.getVisibility() == View.VISIBLE) {
			hideSummaries();
			return;
		}
		readSummaries();
	}

	/**
	 * Shows the progress bar and requests getSummaries from the web service. SummariesReader hides
	 * the bar and fills the grid, or falls back to the cached file when the connection fails.
	 */
	private void readSummaries() {
		//show progress
		pbar_loading.setVisibility(View.VISIBLE);

		final SummariesReader r = new SummariesReader();
		final PListReaderAsyncTask.PListSpec spec = new PListReaderAsyncTask.PListSpec();
		spec.url = AppEpViewer.getWebServiceURL(this) + "&action=getSummaries";
		r.start(this, spec);
	}

	/**
	 * Expects a dictionary that maps an issue id to an array of summary dictionaries. Only ids
	 * present in item_keys, meaning issues that pass the current filter, are listed. Every row of
	 * an issue takes that issue's first row title as its header, and because getHeaderId hashes
	 * that text, an issue's rows are grouped under one header.
	 */
	private void initSummaries(final NSDictionary data) {
		summary_items = new ArrayList<SummaryItem>();

		for (final String key : data.getKeys()) {
			if (item_keys.containsKey(key)) {
				final NSArray arr = (NSArray) data.get(key);

				String current = null;
				for (final NSObject obj : arr.getArray()) {
					final NSDictionary summary = (NSDictionary) obj;
					if (current == null) {
						current = summary.getString("title");
					}

					final SummaryItem item = new SummaryItem();
					item.setHeader(current);
					item.setMagazineId(key);
					item.setTitle(summary.getString("title"));
					item.setSubtitle(summary.getString("subtitle"));
					item.setPage(summary.getString("page"));
					summary_items.add(item);
				}
			}
		}

		final SummariesGridAdapter adapter = new SummariesGridAdapter(getApplicationContext(), summary_items, R.layout.summary_header, R.layout.summary_item);
		lst_summary.setAdapter(adapter);
		lst_summary.setVisibility(View.VISIBLE);
		lst_summary.setOnItemClickListener(this);
	}

	@Override
	public void hideSummaries() {
		lst_summary.setVisibility(View.GONE);
	}

	/**
	 * Linear search of all_items by id_publication; returns the first match, or null.
	 */
	private NSDictionary loadMagazineConfig(final String id) {
		for (final NSDictionary mag : all_items) {
			if (id.equals(mag.getString("id_publication"))) {
				return mag;
			}
		}
		return null;
	}

	/**
	 * Saves the id and title as the current issue before the lookup, so onCreate can reopen it
	 * later even if the lookup fails. A null title is filled from the entry. An id that is not in
	 * all_items opens nothing. The six-argument openMagazine it calls is declared in a superclass.
	 */
	private void openMagazine(final String id, String title, final String page) {
		//store open magazine
		getPreferences(MODE_PRIVATE).edit().putString("current_magazine_id", id).putString("current_magazine_title", title).apply();

		final NSDictionary magazine = loadMagazineConfig(id);
		if (title == null && magazine != null) {
			title = magazine.getString("title");
		}

		if (magazine != null) {
			openMagazine(catalogue_id, id, title, page, null, magazine);
		}
	}

	/**
	 * Deletes the issue directory recursively without asking, removes its bookmarks for this
	 * client and catalogue, and then passes the id to the listener if one was given.
	 */
	private void deleteMagazine(final String id, final DownloadView.MagazineDeletedListener l) {
		deleteRecursive(new File(getMagazinePath(id)));

		Bookmarks.init(this);
		Bookmarks.remove(getString(R.string.kClient), catalogue_id, id);

		if (l != null) {
			l.onDeleted(id);
		}
	}

	/**
	 * Confirmation variant: deletion runs only on OK. Afterwards the bookmark list, if it was ever
	 * created, and the grid are rebuilt so the delete buttons and cover brightness reflect the
	 * change. label_delete_magazine is a format string that receives the title.
	 */
	private void deleteMagazine(final String current_mag_id, final String title, final DownloadView.MagazineDeletedListener l) {
		new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				deleteMagazine(current_mag_id, l);

				if (adp_bookmarks != null) {
					adp_bookmarks.init();
				}

				adp_grid.notifyDataSetChanged();
			}
		}).setNegativeButton(android.R.string.cancel, null).setTitle(R.string.title_delete_magazine).setMessage(String.format(getString(R.string.label_delete_magazine), title)).create().show();
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete removes only
	 * empty directories. The result of delete is not checked.
	 */
	private void deleteRecursive(final File f) {
		if (f.isDirectory()) {
			for (final File child : f.listFiles()) {
				deleteRecursive(child);
			}
		}
		f.delete();
	}

	/**
	 * Both cover sizes return BitmapUtils.fitScreen for 200 with the activity resources, so large
	 * covers and grid covers get the same width.
	 */
	public float fitLargeCover() {
		return BitmapUtils.fitScreen(200.0F, getResources());
	}

	public float fitGridCover() {
		return BitmapUtils.fitScreen(200.0F, getResources());
	}

	/**
	 * Handles the getSummaries response. On success the plist is cached as XML under the summaries
	 * path before the rows are built, so a later failed connection can reuse it. An exception
	 * while caching or building the rows is swallowed, which leaves the summaries grid as it was.
	 */
	private class SummariesReader extends PListReaderAsyncTask {

		@Override
		public void onSuccess(final PListReaderAsyncTask.PListSpec... specs) {
			//hide progress
			pbar_loading.setVisibility(View.GONE);

			try {
				final NSDictionary data = (NSDictionary) specs[0].plist;
				final String plist = data.toXMLPropertyList();

				//create Summaries folder
				new File(getPathUtils().getSummariesPath()).mkdirs();

				//write plist out to file
				final FileWriter fw = new FileWriter(getPathUtils().getSummariesFilename());
				fw.write(plist);
				fw.flush();
				fw.close();

				//initialise Summaries
				initSummaries(data);
			} catch (final Exception ex) {
			}
		}

		@Override
		public void onException(final Exception ex) {
			// Only connection failures are handled. If the summaries folder exists, the cached
			// file is parsed and shown. Otherwise a no-internet alert either retries reading the
			// kiosk data or finishes the activity.
			if (ex instanceof ConnectException) {
				try {
					final boolean exists = new File(getPathUtils().getSummariesPath()).exists();
					if (exists) {
						final NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(new File(getPathUtils().getSummariesFilename()));
						pbar_loading.setVisibility(View.GONE);
						initSummaries(dict);
					} else {
						new AlertUtils(ActKiosk.this).alertNoInternet(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									getKioskUtils().readData();
								} else {
									finish();
								}
							}
						});
					}
				} catch (final Exception ex2) {
				}
			}
		}

		@Override
		public void onError(final int code, final String message) {
		}
	}

	/**
	 * Completes a grid cover download started in onBindViewHolder: spec.tag carries the holder,
	 * and spec.filename is the local path that onSuccess decodes.
	 */
	private class CoverReader extends FileReaderAsyncTask {

		@Override
		public void onSuccess(final FileReaderAsyncTask.FileSpec... specs) {
			final FileReaderAsyncTask.FileSpec spec = specs[0];
			final KioskItemViewHolder holder = (KioskItemViewHolder) spec.tag;
			// A spec without a holder has no cell to update.
			if (holder == null) {
				return;
			}
			// cover_filename holds the file the holder is waiting for. A recycled holder bound to
			// another item changes cover_filename, so a cover arriving late for the old item is
			// dropped here instead of overwriting the new one.
			if (spec.filename.equals(holder.cover_filename)) {
				holder.pbar_loading.setVisibility(View.GONE);
				final float full = fitGridCover();
				final Bitmap bitmap = BitmapUtils.fitToHorizontalDips(full, spec.filename, getResources());
				holder.img_cover.setImageBitmap(bitmap);
				holder.img_cover.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onException(final Exception ex) {
			// Each cover task that fails to connect raises its own no-internet alert, so several
			// covers failing together can each show one.
			if (ex instanceof ConnectException) {
				new AlertUtils(ActKiosk.this).alertNoInternet();
			}
		}

		@Override
		public void onError(final int code, final String message) {
		}
	}

	/**
	 * Works like CoverReader but sizes the image with fitLargeCover and skips a null bitmap. A
	 * file that cannot be decoded therefore hides the spinner and leaves the image view as it was.
	 */
	private class BigCoverReader extends FileReaderAsyncTask {

		@Override
		public void onSuccess(final FileReaderAsyncTask.FileSpec... specs) {
			final FileReaderAsyncTask.FileSpec spec = specs[0];
			final KioskItemViewHolder holder = (KioskItemViewHolder) spec.tag;
			if (holder == null) {
				return;
			}
			if (spec.filename.equals(holder.cover_filename)) {
				holder.pbar_loading.setVisibility(View.GONE);

				final float full = fitLargeCover();
				final Bitmap bitmap = BitmapUtils.fitToHorizontalDips(full, spec.filename, getResources());
				if (bitmap != null) {
					holder.img_cover.setImageBitmap(bitmap);
					holder.img_cover.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onException(final Exception ex) {
			if (ex instanceof ConnectException) {
				new AlertUtils(ActKiosk.this).alertNoInternet();
			}
		}

		@Override
		public void onError(final int code, final String message) {
		}
	}

	/**
	 * Flattens the stored bookmarks into rows, inserting a header row whenever the magazine id
	 * differs from the previous bookmark's. Ids A, A, B, A therefore produce header A, A, A,
	 * header B, B, header A, A, so an issue's bookmarks share one header only when they are stored
	 * next to each other.
	 */
	private class BookmarksAdapter extends ArrayAdapter<BookmarksAdapter.Item> {

		private static final int TYPE_ITEM = 1;
		private static final int TYPE_HEADER = 0;
		private LayoutInflater inflater;

		public BookmarksAdapter(final Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
			init();
		}

		private void init() {
			Bookmarks.init(getContext());
			Bookmarks.read(getString(R.string.kClient), catalogue_id, null);
			clear();

			String last_magazine_id = null;
			for (int i = 0; i < Bookmarks.size(); i++) {
				final Bookmarks.Bookmark bm = Bookmarks.get(i);
				if (!bm.magazine_id.equals(last_magazine_id)) {
					//add header
					final Item item = new Item();
					item.type = TYPE_HEADER;

					//find title, year and language for magazine
					for (final NSDictionary obj : all_items) {
						if (obj.getString("id_publication").equals(bm.magazine_id)) {
							// Header text is "title - year - language legend". If the id is not in
							// all_items, the header title stays null.
							item.title = String.format("%s - %s - %s", obj.getString("title"), obj.getString("year"), obj.getString("language_legend"));
							break;
						}
					}

					add(item);
					last_magazine_id = bm.magazine_id;
				}

				//add item
				final Item item = new Item();
				item.type = TYPE_ITEM;
				item.bm = bm;
				add(item);
			}
		}

		/**
		 * Two view types, matching TYPE_HEADER 0 and TYPE_ITEM 1; every type value must stay below
		 * this count so recycled views always reach the builder that expects them.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(final int position) {
			final Item item = getItem(position);
			return item.type;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(final int position) {
			// Header rows carry no bookmark, so they take no taps and no selection.
			return getItemViewType(position) != TYPE_HEADER;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			return getItemViewType(position) == TYPE_HEADER ? getHeaderView(position, view, parent) : getBookmarkView(position, view, parent);
		}

		private View getHeaderView(final int position, View view, final ViewGroup parent) {
			TitleViewHolder holder;
			if (view == null) {
				holder = new TitleViewHolder();

				view = inflater.inflate(R.layout.row_title, parent, false);
				holder.lbl_title = (TextView) view;

				view.setTag(holder);
			} else {
				holder = (TitleViewHolder) view.getTag();
			}

			final Item item = getItem(position);
			holder.lbl_title.setText(item.title);

			return view;
		}

		/**
		 * Shows the bookmark name, a page label one higher than the stored zero-based page_no, and
		 * the thumbnail summary_<page_no>.png from the issue folder. For example, page_no "4"
		 * shows page 5 and loads summary_4.png. decodeFile yields null for a missing file, which
		 * leaves the thumbnail empty.
		 */
		private View getBookmarkView(final int position, View view, final ViewGroup parent) {
			BMViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.row_pdf_summary, parent, false);

				holder = new BMViewHolder();
				holder.img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
				holder.lbl_title = (TextView) view.findViewById(R.id.lbl_title);
				holder.lbl_info = (TextView) view.findViewById(R.id.lbl_info);

				view.setTag(holder);
			} else {
				holder = (BMViewHolder) view.getTag();
			}

			final Bookmarks.Bookmark bm = getItem(position).bm;
			holder.lbl_title.setText(bm.name);
			holder.lbl_info.setText(String.format(getString(R.string.label_page), Integer.parseInt(bm.page_no) + 1));

			final String path = getMagazinePath(bm.magazine_id) + "/summary_" + bm.page_no + ".png";
			final Bitmap bitmap = BitmapFactory.decodeFile(path);
			holder.img_thumb.setImageBitmap(bitmap);
			return view;
		}

		public class Item {
			int type;
			String title;
			Bookmarks.Bookmark bm;
		}

		private class TitleViewHolder {
			TextView lbl_title;
		}

		private class BMViewHolder {
			ImageView img_thumb;
			TextView lbl_title, lbl_info;
		}
	}

	/**
	 * Feeds the sticky-header grid. Rows whose header text is equal share a header id, and each
	 * row shows the thumbnails of the two facing pages of the spread that contains the summary's
	 * page.
	 */
	public class SummariesGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

		protected class HeaderViewHolder {
			public TextView header;
		}

		protected class ViewHolder {
			public TextView subtitle;
			public TextView title;
			public ImageView thumb_left;
			public ImageView thumb_right;
		}

		private List<SummaryItem> mItems;
		private LayoutInflater mInflater;
		private int mHeaderResId, mItemResId;
		private Context context;

		public SummariesGridAdapter(final Context context, final List<SummaryItem> items, final int headerResId, final int itemResId) {
			this.context = context;
			init(context, items, headerResId, itemResId);
		}

		public int getCount() {
			return mItems.size();
		}

		/**
		 * Header ids are the hashCode of the header string, so two issues whose first summary
		 * titles are equal get the same header id.
		 */
		public long getHeaderId(final int position) {
			return getItem(position).getHeader().hashCode();
		}

		public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = mInflater.inflate(mHeaderResId, parent, false);
				holder.header = (TextView) convertView.findViewById(R.id.summary_header);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			final SummaryItem item = getItem(position);

			//set text for section header
			holder.header.setText(item.getHeader());
			return convertView;
		}

		public SummaryItem getItem(final int position) {
			return mItems.get(position);
		}

		public long getItemId(final int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mItemResId, parent, false);
				holder.thumb_left = (ImageView) convertView.findViewById(R.id.summary_thumb_left);
				holder.thumb_right = (ImageView) convertView.findViewById(R.id.summary_thumb_right);
				holder.title = (TextView) convertView.findViewById(R.id.summary_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.summary_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SummaryItem item = getItem(position);

			//horizontal item logic
			final String pages = item.getPage();
			// Pairs the page with its facing page. In the code, an odd page becomes the left side
			// with the next page on the right, and an even page becomes the right side with the
			// previous page on the left. Thumbnail files are zero-based, hence the -1 in the file
			// names. Page 5 and page 6 both give left 5 and right 6, which load summary_4 and
			// summary_5.
			final int pages_number = Integer.parseInt(pages);
			int page_number_right = pages_number + 1;
			int page_number_left = pages_number;

			if (!isOdd(pages_number)) {
				// Page is left-hand page
				page_number_right = pages_number;
				page_number_left = page_number_left - 1;
			} // Else page is already the right hand page

			//Checks if the left side of the summary items could be opened and shows it otherwise the default picture is being displayed
			try {
				holder.thumb_left.setImageBitmap(BitmapUtils.fitToVerticalDips(75, getMagazinePath(item.getMagazineId()) + "/summary_" + (page_number_left - 1) + ".png", getResources()));
			} catch (final Exception e) {
				holder.thumb_left.setImageBitmap(BitmapUtils.fitToVerticalDips(75, BitmapFactory.decodeResource(getResources(), R.drawable.vignette_summary), getResources()));
			}

			//Checks if the right side of the summary items could be opened and shows it otherwise the default picture is being displayed
			try {
				holder.thumb_right.setImageBitmap(BitmapUtils.fitToVerticalDips(75, getMagazinePath(item.getMagazineId()) + "/summary_" + (page_number_right - 1) + ".png", getResources()));
			} catch (final Exception e) {
				holder.thumb_right.setImageBitmap(BitmapUtils.fitToVerticalDips(75, BitmapFactory.decodeResource(getResources(), R.drawable.vignette_summary), getResources()));
			}

			holder.title.setText(item.getTitle());
			holder.subtitle.setText(item.getSubtitle());
			return convertView;
		}

		private void init(final Context context, final List<SummaryItem> list, final int headerResId, final int itemResId) {
			mItems = list;
			mHeaderResId = headerResId;
			mItemResId = itemResId;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Tests the lowest bit, which also gives the right answer for negative numbers, where num
		 * % 2 would be -1.
		 */
		private boolean isOdd(final int num) {
			return ((num & 0x01) != 0);
		}
	}

	// refreshes the grid and opens the magazine
	@Override
	public void onOpenMagazine(final String id_current, final String currentMagazineTitle) {
		// Callback from the header's DownloadView. The grid is refreshed so the delete buttons and
		// cover brightness match what is on disk, and then the issue opens at page -1.
		adp_grid.notifyDataSetChanged();
		openMagazine(id_current, currentMagazineTitle, "-1");
	}

	// deletes magazine from path
	@Override
	public void onDeleteMagazine(final String id_current, final String currentMagazineTitle, final DownloadView.MagazineDeletedListener l) {
		// A null title skips the confirmation dialog and deletes at once; with a title, the user
		// is asked first.
		if (currentMagazineTitle == null) {
			deleteMagazine(id_current, l);
		} else {
			deleteMagazine(id_current, currentMagazineTitle, l);
		}
	}

	@Override
	public void onDownloadFailed() {
	}

	public boolean shouldLogin() {
		return true;
	}

	@Override
	public void enableSubMenus(final boolean enable) {
	}

	class Magazine {
		public String id = "";
		public String pages = "";

		public String getId() {
			return id;
		}

		public void setId(final String id) {
			this.id = id;
		}

		public String getPages() {
			return pages;
		}

		public void setPages(final String pages) {
			this.pages = pages;
		}

	}

	/**
	 * One row of the summaries grid. page must hold an integer string, because onItemClick and
	 * SummariesGridAdapter.getView both parse it.
	 */
	class SummaryItem {
		public String title = "";
		public String subtitle = "";
		public String header = "";
		public String page = "";
		public String magazineId = "";

		public String getTitle() {
			return title;
		}

		public void setTitle(final String title) {
			this.title = title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public void setSubtitle(final String subtitle) {
			this.subtitle = subtitle;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(final String header) {
			this.header = header;
		}

		public String getPage() {
			return page;
		}

		public void setPage(final String page) {
			this.page = page;
		}

		public String getMagazineId() {
			return magazineId;
		}

		public void setMagazineId(final String magazineId) {
			this.magazineId = magazineId;
		}
	}

	// Adapters and holders
	private class GridAdapter extends RecyclerView.Adapter<KioskViewHolder> {

		private LayoutInflater inflater;

		public GridAdapter(final Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Counts every entry in items, header included. Position 0 binds items.get(0) into the
		 * header row, so that issue feeds the download panel and gets no cover cell. An empty
		 * items list shows no header at all.
		 */
		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public KioskViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// viewType 0, which getItemViewType gives only to position 0, inflates the header
			// layout; every other position is a cover cell.
			if (viewType == 0) {
				return new KioskHeaderViewHolder(inflater.inflate(R.layout.item_kiosk_header, parent, false));
			}
			return new KioskItemViewHolder(inflater.inflate(R.layout.item_kiosk_grid, parent, false));
		}

		/**
		 * Binds position 0 as the header: its issue goes to the download panel with the same
		 * parameters downloadMagazine sends to ActMagazine, the toggles mirror kiosk_list, and the
		 * filter buttons appear only when they offer a choice. Every other position binds one
		 * cover cell.
		 */
		@Override
		public void onBindViewHolder(final KioskViewHolder holder, final int position) {
			final NSDictionary item = items.get(position);
			if (position == 0) {
				final String id_magazine = item.getString("id_publication");
				final String id_catalog = item.getString("id_catalogue");

				//add panel for downloader
				float abo;
				final PathUtils pu = getPathUtils();
				final Bundle bdl = new Bundle();
				bdl.putString("cover_path", pu.getMagazinePath(id_magazine));
				bdl.putString("magazine_path", pu.getMagazinePath(id_magazine));
				bdl.putString("catalog_id", id_catalog);
				bdl.putString("magazine_id", id_magazine);
				bdl.putString("page_no", item.getString("page"));
				if (item.getString("title") == null) {
					bdl.putString("title", "Cannot determine magazine name");
				} else {
					bdl.putString("title", item.getString("title"));
				}
				bdl.putString("info", item.getString("description"));
				try {
					abo = Float.parseFloat(item.getString("abo"));
				} catch (final Exception ex) {
					abo = 0.0f;
				}
				bdl.putBoolean("check_subscription", abo == 1.0f);

				((KioskHeaderViewHolder) holder).pnl_download.setParameters(bdl);

				if (kiosk_list == KIOSK_LIST_ALL) {
					((KioskHeaderViewHolder) holder).btn_all.setChecked(true);
					((KioskHeaderViewHolder) holder).btn_downloaded.setChecked(false);
				} else {
					((KioskHeaderViewHolder) holder).btn_all.setChecked(false);
					((KioskHeaderViewHolder) holder).btn_downloaded.setChecked(true);
				}

				if (Boolean.parseBoolean(getString(R.string.kGlobalSearch))) {
					((KioskHeaderViewHolder) holder).txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
							// A null event comes from an editor action on the soft keyboard, and a
							// hardware SEARCH key also triggers the search. Returning true
							// consumes the action.
							if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
								getKioskUtils().globalSearch(v.getText().toString());
								return true;
							}
							return false;
						}

					});
				} else {
					((KioskHeaderViewHolder) holder).txt_search.setVisibility(View.GONE);
				}

				// The language and year buttons appear only when there is more than one choice.
				// With grouped years the list already includes the all-years label, so two real
				// years give three entries.
				if (langs.size() > 1) {
					((KioskHeaderViewHolder) holder).btn_langs.setVisibility(View.VISIBLE);
					setBtnLangLabel(((KioskHeaderViewHolder) holder).btn_langs);
				} else {
					((KioskHeaderViewHolder) holder).btn_langs.setVisibility(View.GONE);
				}

				if (years.size() > 1) {
					((KioskHeaderViewHolder) holder).btn_years.setVisibility(View.VISIBLE);
					setBtnYearLabel(((KioskHeaderViewHolder) holder).btn_years);
				} else {
					((KioskHeaderViewHolder) holder).btn_years.setVisibility(View.GONE);
				}

				// With kMonthFilter, an empty year or month defaults to the current year and the
				// zero-based current month; in March, month becomes "2".
				if (Boolean.parseBoolean(getString(R.string.kMonthFilter))) {
					final Calendar calendar = GregorianCalendar.getInstance();
					final Date current_date = new Date();
					calendar.setTime(current_date);
					final boolean filled = year.equals("") || month.equals("");
					if (year.equals("")) {
						year = "" + calendar.get(Calendar.YEAR);
					}
					if (month.equals("")) {
						month = "" + calendar.get(Calendar.MONTH);
					}
					// Only when a default was filled in is the list of all items filtered again,
					// after the binding, since the adapter may not be notified while the header is
					// bound.
					if (filled && kiosk_list == KIOSK_LIST_ALL) {
						grid_kiosk.post(new Runnable() {
							public void run() {
								showLangYearTag();
							}
						});
					}
				}

				// Without any tags the selection is cleared, so the tag rule in filterLangYearTag
				// always passes.
				if (tags.size() == 0) {
					tag = "";
					((KioskHeaderViewHolder) holder).btn_tags.setVisibility(View.GONE);
				} else {
					((KioskHeaderViewHolder) holder).btn_tags.setVisibility(View.VISIBLE);
				}
			} else {
				((KioskItemViewHolder) holder).img_cover.setTag(item);

				// abo is parsed as an integer here, so only exactly "1" hides lbl_free. "1.0", a
				// missing value or any non-numeric value counts as 0 and shows the label.
				float abo;
				final String sAbo = item.getString("abo");
				try {
					abo = Integer.parseInt(sAbo);
				} catch (final NumberFormatException e) {
					abo = 0.0F;
				}

				// Show delete button when magazine is ready
				Bitmap bitmap;

				// A ready issue gets a delete button tagged with its entry and a fully opaque
				// cover. Any other issue hides the button while keeping its space (INVISIBLE) and
				// dims the cover to 77 of 255, about 30%.
				if (getPathUtils().isMagazineReady(item.getString("id_publication"))) {
					((KioskItemViewHolder) holder).btn_delete.setTag(item);
					((KioskItemViewHolder) holder).btn_delete.setOnClickListener(ActKiosk.this);
					((KioskItemViewHolder) holder).btn_delete.setVisibility(View.VISIBLE);
					((KioskItemViewHolder) holder).btn_delete.setText(new IcoMoonFontSpan(ActKiosk.this).span("\ue90f"));
					((KioskItemViewHolder) holder).img_cover.setAlpha(255);//bright if downloaded
				} else {
					((KioskItemViewHolder) holder).btn_delete.setTag(null);
					((KioskItemViewHolder) holder).btn_delete.setOnClickListener(null);
					((KioskItemViewHolder) holder).btn_delete.setVisibility(View.INVISIBLE);
					((KioskItemViewHolder) holder).img_cover.setAlpha(77);//dim if not downloaded
				}

				((KioskItemViewHolder) holder).lbl_free.setVisibility(abo == 1.0f ? View.GONE : View.VISIBLE);

				//try to restore cover from disk
				final File f = new File(getMagazinePath(item.getString("id_publication")) + "/cover_small.png");
				// A readable cover_small.png in the issue folder is shown at once, and
				// cover_filename is cleared so that a download still running for this holder is
				// discarded when it arrives. A decode that returns null, or an exception while
				// reading, sends the cell to the download path below.
				try {
					if (f.exists() && f.isFile() && f.canRead()) {
						((KioskItemViewHolder) holder).pbar_loading.setVisibility(View.GONE);

						final float full = fitGridCover();
						bitmap = BitmapUtils.fitToHorizontalDips(full, f.getAbsolutePath(), getResources());
						try {
							((KioskItemViewHolder) holder).img_cover.setImageBitmap(bitmap);
							((KioskItemViewHolder) holder).img_cover.setVisibility(View.VISIBLE);
							((KioskItemViewHolder) holder).cover_filename = null;//reset async task
						} catch (final Exception ex) {
							// the decoded bitmap is kept, no download is started
						}
					} else {
						bitmap = null;
					}
				} catch (final Exception ex) {
					bitmap = null;
				}

				// For a missing cover, the image is hidden, the spinner is shown, and the target
				// path is recorded in cover_filename before CoverReader starts.
				// CoverReader.onSuccess decodes the file from that same path, so a later bind can
				// find it on disk.
				if (bitmap == null) {
					((KioskItemViewHolder) holder).img_cover.setVisibility(View.INVISIBLE);
					((KioskItemViewHolder) holder).pbar_loading.setVisibility(View.VISIBLE);

					((KioskItemViewHolder) holder).cover_filename = f.getAbsolutePath();//set flag for async task

					// read from web then
					final CoverReader r = new CoverReader();
					final FileReaderAsyncTask.FileSpec spec = new FileReaderAsyncTask.FileSpec();
					final String server_url = AppEpViewer.getWebServiceURL(getString(R.string.kServiceRoot) + getString(R.string.kFileService), getApplicationContext());

					// The file service URL is extended with the file name
					// publications/<client>/<id>/thumbnails/cover_small.png.
					spec.url = server_url + "&file_name=publications/" + getString(R.string.kClient) + "/" + item.getString("id_publication") + "/thumbnails/cover_small.png";

					spec.filename = f.getAbsolutePath();
					spec.tag = holder;
					r.start(ActKiosk.this, spec);
				}
				((KioskItemViewHolder) holder).lbl_name.setText(item.getString("title"));

			}
		}

		@Override
		public int getItemViewType(final int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		/**
		 * Builds "<icon>  year   <icon>" and applies the icon font only to the first and last
		 * characters, so the year itself keeps the button's own font.
		 */
		private void setBtnYearLabel(final TextView view) {
			final String text = "\ue902  " + year + "   " + "\ue913";
			final Spannable sb = new SpannableString(text);
			sb.setSpan(new IcoMoonFontSpan(ActKiosk.this), 0, "\ue902".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new IcoMoonFontSpan(ActKiosk.this), sb.length() - "\ue913".length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(sb, TextView.BufferType.SPANNABLE);
		}

		private void setBtnLangLabel(final TextView view) {
			view.setText(lang.title);
		}
	}

	private class KioskViewHolder extends RecyclerView.ViewHolder {
		public KioskViewHolder(final View itemView) {
			super(itemView);
		}
	}

	/**
	 * Cover cell. Taps on the cover image go to ActKiosk.onClick, which reads the issue from the
	 * image's tag.
	 */
	private class KioskItemViewHolder extends KioskViewHolder {

		public ImageView img_cover;
		public TextView lbl_free;
		public TextView lbl_name;
		public TextView btn_delete;
		public ProgressBar pbar_loading;

		/**
		 * Null when the cover shown came from disk; otherwise the expected file path while a
		 * CoverReader download is pending for this holder.
		 */
		public String cover_filename;

		public KioskItemViewHolder(final View itemView) {
			super(itemView);
			img_cover = (ImageView) itemView.findViewById(R.id.img_cover);
			lbl_name = (TextView) itemView.findViewById(R.id.lbl_name);
			lbl_free = (TextView) itemView.findViewById(R.id.lbl_free);
			pbar_loading = (ProgressBar) itemView.findViewById(R.id.pbar_loading);
			btn_delete = (TextView) itemView.findViewById(R.id.btn_delete);

			img_cover.setOnClickListener(ActKiosk.this);
		}
	}

	/**
	 * Its constructor publishes the search field to ActKiosk.txt_search, so getTxtSearch returns
	 * null until a header row has been created. The filter buttons open popups whose selections
	 * are handled by ActKiosk.onMenuItemClick.
	 */
	private class KioskHeaderViewHolder extends KioskViewHolder implements View.OnClickListener {

		private ToggleButton btn_all;
		private ToggleButton btn_downloaded;
		private Button btn_tags;
		private Button btn_langs;
		private DownloadView pnl_download;
		private EditText txt_search;
		private Button btn_years;

		public KioskHeaderViewHolder(final View itemView) {
			super(itemView);
			pnl_download = (DownloadView) itemView.findViewById(R.id.pnl_download);

			btn_all = (ToggleButton) itemView.findViewById(R.id.btn_all);
			btn_downloaded = (ToggleButton) itemView.findViewById(R.id.btn_downloaded);
			btn_years = (Button) itemView.findViewById(R.id.btn_filter_year);
			btn_langs = (Button) itemView.findViewById(R.id.btn_filter_lang);
			btn_tags = (Button) itemView.findViewById(R.id.btn_filter_tag);
			txt_search = (EditText) itemView.findViewById(R.id.txt_search);

			ActKiosk.this.txt_search = txt_search;

			btn_all.setOnClickListener(ActKiosk.this);
			btn_downloaded.setOnClickListener(ActKiosk.this);
			btn_years.setOnClickListener(this);
			btn_langs.setOnClickListener(this);
			btn_tags.setOnClickListener(this);

			// The download panel gets the same kiosk and path utilities as the activity and
			// reports open and delete requests back through onOpenMagazine and onDeleteMagazine.
			pnl_download.setKioskUtils(getKioskUtils());
			pnl_download.setPathUtils(getPathUtils());
			pnl_download.setMagazineListener(ActKiosk.this);
		}

		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
			case R.id.btn_filter_lang:
				setupLangPopupMenu();
				break;
			case R.id.btn_filter_tag:
				setupTagPopupMenu();
				break;
			case R.id.btn_filter_year:
				setupYearPopupMenu();
				break;
			}
		}

		/**
		 * Each item's order is its index in langs, which onMenuItemClick relies on; the entry
		 * equal to the current lang is checked.
		 */
		private void setupLangPopupMenu() {
			mnu_popup = new PopupMenu(ActKiosk.this, btn_langs);
			mnu_popup.setOnMenuItemClickListener(ActKiosk.this);
			final Menu menu = mnu_popup.getMenu();
			int count = 0;
			for (final Language l : langs) {
				final MenuItem mi = menu.add(R.id.mnu_lang, R.id.mnu_lang, count, l.title);
				mi.setCheckable(true);

				if (ActKiosk.this.lang.equals(l)) {
					mi.setChecked(true);
				}
				count++;
			}
			mnu_popup.show();
		}

		/**
		 * Each item's order is its index in years. The selected year is matched ignoring case.
		 */
		private void setupYearPopupMenu() {
			mnu_popup = new PopupMenu(ActKiosk.this, btn_years);
			mnu_popup.setOnMenuItemClickListener(ActKiosk.this);
			final Menu menu = mnu_popup.getMenu();
			int count = 0;
			for (final String year : years) {
				final MenuItem mi = menu.add(R.id.mnu_year, R.id.mnu_year, count, year);
				mi.setCheckable(true);

				if (ActKiosk.this.year.equalsIgnoreCase(year)) {
					mi.setChecked(true);
				}
				count++;
			}
			mnu_popup.show();
		}

		private void setupTagPopupMenu() {
			mnu_popup = new PopupMenu(ActKiosk.this, btn_tags);
			mnu_popup.setOnMenuItemClickListener(ActKiosk.this);
			final Menu menu = mnu_popup.getMenu();

			int count = 0;
			// The all label goes once at index 0, and is checked while no tag is chosen.
			if (!tags.contains(getString(R.string.label_all_camel))) {
				tags.add(0, getString(R.string.label_all_camel)); // Always add All
			}
			// Magazines to top
			for (final String tag : tags) {
				// Because the all label is inserted into tags itself, item orders stay equal to
				// indices in tags. Choosing it sets tag to the label, which filterLangYearTag
				// treats as no filter.
				final MenuItem mi = menu.add(R.id.mnu_tag, R.id.mnu_tag, count, tag);
				mi.setCheckable(true);

				// Order 0 is the all label, which is checked when tag is empty as well as when tag
				// equals the label.
				if (tag.equals(ActKiosk.this.tag) || (count == 0 && ActKiosk.this.tag.equals(""))) {
					mi.setChecked(true);
				}
				count++;
			}
			mnu_popup.show();
		}
	}
}
