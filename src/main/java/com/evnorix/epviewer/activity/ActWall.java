/*
 * Builds a home wall of three panels (teasers, services and news) from a JSON layer description.
 * The description is fetched from the web service, or parsed again from the copy saved in the
 * instance state after a configuration change. onCreate either parses the saved string or starts
 * WallReader. On success WallReader parses the "result" object into four list fields, which public
 * getters expose, and puts one fragment into each frame container. Item taps go through
 * launchAction to actionWeb, which opens ActWebPage, or to actionKiosk, which opens the catalogue
 * or kiosk screen. The activity is also the kiosk client for KioskUtils: it hands over the search
 * and account lists, the progress bar and the billing connection, binds that service in onCreate
 * and unbinds it in onDestroy.
 */
package com.evnorix.epviewer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSDictionary;
import com.evnorix.epviewer.AppEpViewer;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.engine.News;
import com.evnorix.epviewer.engine.Service;
import com.evnorix.epviewer.engine.Teaser;
import com.evnorix.epviewer.fragment.NewsFragment;
import com.evnorix.epviewer.fragment.ServiceFragment;
import com.evnorix.epviewer.fragment.TeaserFragment;
import com.evnorix.epviewer.util.AlertUtils;
import com.evnorix.epviewer.util.KioskUtils;
import com.evnorix.epviewer.util.PathUtils;

import eu.alnerio.android.os.compat.JsonObjectReaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps are handled for any list whose adapter is an ArrayAdapter. SearchAdapter rows open a
 * publication, and every other adapter is passed to KioskUtils.
 */
public class ActWall extends FragmentActivity implements AdapterView.OnItemClickListener,
        KioskUtils.KioskClientActivity {
    private final static String TAG = ActWall.class.getCanonicalName();
    private KioskUtils kioskUtils;
    /**
     * Started only when there is no saved state to parse.
     */
    WallReader task;
    /**
     * The four lists stay null until the JSON has been parsed, either in onCreate or in
     * WallReader.onSuccess.
     */
    List<Teaser> teasers;
    List<Service> services;
    List<News> news;
    /**
     * The "news" array parsed a second time as Teaser objects, for the pager form of the news
     * panel.
     */
    List<Teaser> newsViewPager;
    TeaserFragment teaserFragment;
    TeaserFragment newsViewPagerFragment;
    ServiceFragment serviceFragment;
    NewsFragment newsFragment;
    private SearchView txt_search;
    /**
     * The "result" object of the response, kept so onSaveInstanceState can store it as a string.
     */
    JSONObject wallJSON;
    /**
     * Created empty in onCreate and handed out through getAllItems; this class adds nothing to it.
     */
    private ArrayList<NSDictionary> all_items;
    private Fragment contentFragment;
    private ListView lst_bookmarks;
    private ListView lst_account;
    /**
     * Intent extra key for the URL; ActWebPage reads it with the same constant.
     */
    public static final String WEB_LINK = "WEB_LINK";

    /**
     * The container ids start as their own frames, and WallReader may swap the teaser and news ids
     * on tablets.
     */
    private int	teaserFrame = R.id.teaser_frame;
    private int	serviceFrame = R.id.service_frame;
    private int	newsFrame = R.id.news_frame;
    ProgressBar pbar_loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape only when kLandOnly is exactly "true"; phones are locked
        // to portrait.
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablet
            if (getString(R.string.kLandOnly).equals("true")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            // Phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The display width in pixels picks the action bar icon. At 480 or less the launcher icon
        // is used. Above that, the colour logo is used only when kColoredIcon is "true"; otherwise
        // the icon is left unchanged.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (width <= 480) {
            getActionBar().setIcon(R.drawable.ic_launcher);
        } else if (getString(R.string.kColoredIcon).equals("true")) {
            getActionBar().setIcon(R.drawable.ic_logo_color);
        }

        // The home button is enabled only when a website URL is configured; onOptionsItemSelected
        // opens that URL on home.
        if (!getString(R.string.website_url).isEmpty()) {
            getActionBar().setHomeButtonEnabled(true);
        }

        // PathUtils is created first because KioskUtils takes it. The in-app billing binding
        // started here is released in onDestroy.
        pathUtils = new PathUtils(this);
        kioskUtils = new KioskUtils(this, pathUtils);
        kioskUtils.doInAppBinding();

        all_items = new ArrayList<NSDictionary>();
        setContentView(R.layout.act_wall);

        // The search result and account lists start hidden; KioskUtils gets them through
        // getLstBookmarks and getLstAccount.
        lst_bookmarks = (ListView) findViewById(R.id.wall_search_results);
        lst_bookmarks.setVisibility(View.GONE);

        pbar_loading = (ProgressBar) findViewById(R.id.pbar_loading);
        pbar_loading.setVisibility(View.GONE);

        lst_account = (ListView) findViewById(R.id.wall_account_list);
        lst_account.setVisibility(View.GONE);

        // Restore path: the saved JSON string is parsed again, so no network request is made and
        // the getters return data again. This branch creates no fragments.
        if ((savedInstanceState != null)
                && (savedInstanceState.containsKey("wallJSON"))) {
            String json = savedInstanceState.getString("wallJSON");
            try {
                wallJSON = new JSONObject(json);
                teasers = loadTeasers(wallJSON);
                services = loadServices(wallJSON);
                news = loadNews(wallJSON);
                newsViewPager = loadTeasers(wallJSON, true);
            } catch (JSONException e) {
            }
        } else {
            // The action parameter is appended with "&", so it is added to the query already held
            // by the web service URL.
            task = new WallReader();
            JsonObjectReaderAsyncTask.JsonSpec spec = new JsonObjectReaderAsyncTask.JsonSpec();
            spec.url = AppEpViewer.getWebServiceURL(this)
                    + "&action=getLayers";
            task.start(this, spec);
        }
    }

    /**
     * The JSON string saved here is what onCreate parses on the restore path.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (wallJSON != null) {
            savedInstanceState.putString("wallJSON", wallJSON.toString());
        }
        // instanceof is false for a null field, so each marker is written only when that fragment
        // was created.
        if (teaserFragment instanceof TeaserFragment) {
            savedInstanceState.putString("teaser", "teaser_fragment");
        }
        if (serviceFragment instanceof ServiceFragment) {
            savedInstanceState.putString("service", "service_fragment");
        }
        if (newsFragment instanceof NewsFragment) {
            savedInstanceState.putString("news", "news_fragment");
        }
        if (newsViewPagerFragment instanceof TeaserFragment) {
            savedInstanceState.putString("news", "news_fragment");
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A null fragment is ignored. The transaction replaces the container content without a
     * back-stack entry, so Back does not undo it. It is committed even after the state was saved,
     * since the layers may come in after the user has left the wall.
     */
    public void switchContent(int id, Fragment fragment, String title) {
        FragmentManager curFragMng = getSupportFragmentManager();
        if (fragment != null) {
            FragmentTransaction transaction = curFragMng.beginTransaction();
            transaction.replace(id, fragment, title);
            transaction.commitAllowingStateLoss();
            // Records the fragment most recently placed through this method; onBackPressed checks
            // it.
            contentFragment = fragment;
        }
    }

    /**
     * Pops the fragment back stack while it has entries. Once it is empty, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if ((contentFragment instanceof TeaserFragment)
                || (fm.getBackStackEntryCount() == 0)) {
            finish();
        }
    }

    /**
     * Inflates the wall menu, shows the profile item only when kAccountEnabled parses as true, and
     * tints the search, profile and kiosk icons with the wall menu colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wall, menu);

        MenuItem mnu_profile = menu.findItem(R.id.mnu_wall_profile);
        MenuItem mnu_search = menu.findItem(R.id.mnu_wall_search);
        MenuItem mnu_kiosk = menu.findItem(R.id.mnu_wall_kiosk);

        mnu_profile.setVisible(Boolean.parseBoolean(getString(R.string.kAccountEnabled)));

        txt_search = (SearchView) mnu_search.getActionView();
        Resources res = txt_search.getContext().getResources();
        // The SearchView's inner button and text views have no public ids, so their platform ids
        // are looked up by name.
        int searchButtonId = res
                .getIdentifier("android:id/search_button", null, null);
        int searchTextId = res.getIdentifier("android:id/search_src_text",
                null, null);
        ImageView searchButton = (ImageView) txt_search
                .findViewById(searchButtonId);
        Drawable searchImage = mnu_search.getIcon();
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other users of the same icon resource.
        searchImage.mutate().setColorFilter(
                getResources().getColor(R.color.wall_menu_icon_color),
                PorterDuff.Mode.SRC_IN);

        searchButton.setImageDrawable(searchImage);

        TextView searchText = (TextView) txt_search
                .findViewById(searchTextId);
        searchText.setTextColor(getResources().getColor(
                android.R.color.black));

        Drawable icProfile = mnu_profile.getIcon();
        Drawable icKiosk = mnu_kiosk.getIcon();

        icProfile.mutate().setColorFilter(
                getResources().getColor(R.color.wall_menu_icon_color),
                PorterDuff.Mode.SRC_IN);
        icKiosk.mutate().setColorFilter(
                getResources().getColor(R.color.wall_menu_icon_color),
                PorterDuff.Mode.SRC_IN);

        mnu_profile.setIcon(icProfile);
        mnu_kiosk.setIcon(icKiosk);

        // Submitting a query starts the KioskUtils global search and returns true to mark it
        // handled. Text changes return false, so SearchView keeps its default behaviour.
        txt_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                kioskUtils.globalSearch(queryText, false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String queryText) {
                return false;
            }
        });

        // Closing the search hides the result list. Returning false lets SearchView go on
        // collapsing.
        txt_search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hideBookmarks();
                return false;
            }
        });

        // Opening the search field hides the account list.
        txt_search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAccount();
            }
        });

        return true;
    }

    /**
     * The kiosk and profile items first hide the keyboard and collapse the search, and they
     * consume the event. The search item only hides the account list and then falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnu_wall_kiosk) {
            hideKeyboard(lst_bookmarks);
            hideAccount();
            actionKiosk();
            return true;
        } else if (id == R.id.mnu_wall_profile) {
            hideKeyboard(lst_bookmarks);
            kioskUtils.openAccountMenu();
            return true;
        } else if (id == R.id.mnu_wall_search) {
            hideAccount();
        }

        if (id == android.R.id.home) { // home button navigates to the website
            actionWeb(getString(R.string.website_url));
        }

        return super.onOptionsItemSelected(item);
    }

    public List<Teaser> getTeasers() {
        return teasers;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<News> getNews() {
        return news;
    }

    public List<Teaser> getNewsViewPager() {
        return newsViewPager;
    }

    /**
     * Reads the "teaser" array.
     */
    public List<Teaser> loadTeasers(JSONObject wallJSON) throws JSONException {
        return loadTeasers(wallJSON, false);
    }

    /**
     * The flag chooses the "news" array instead of "teaser". Each teaser's id is its index in the
     * array. title, subtitle, link and action are required: a missing one throws JSONException and
     * no list is returned. picture, kiosk_id, mag_id and page are optional and become null when
     * absent. Example: element 0 with only title, subtitle, link and action "kiosk" yields id 0
     * with null image, kiosk, mag and page.
     */
    public List<Teaser> loadTeasers(JSONObject wallJSON, boolean isNewsViewPager)
            throws JSONException {
        List<Teaser> teasers = new ArrayList<Teaser>();

        JSONArray teaserJSON;
        if (isNewsViewPager) {
            teaserJSON = wallJSON.getJSONArray("news");
        } else {
            teaserJSON = wallJSON.getJSONArray("teaser");
        }

        for (int i = 0; i < teaserJSON.length(); i++) {
            Teaser teaser = new Teaser();
            JSONObject jsonObject = teaserJSON.getJSONObject(i);
            teaser.setId(i);
            teaser.setName(jsonObject.getString("title"));
            teaser.setDescription(jsonObject.getString("subtitle"));
            teaser.setImageUrl(jsonObject.has("picture") ? jsonObject
                    .getString("picture") : null);
            teaser.setLink(jsonObject.getString("link"));
            teaser.setAction(jsonObject.getString("action"));
            teaser.setKiosk(jsonObject.has("kiosk_id") ? jsonObject
                    .getString("kiosk_id") : null);
            teaser.setMag(jsonObject.has("mag_id") ? jsonObject
                    .getString("mag_id") : null);
            teaser.setPage(jsonObject.has("page") ? jsonObject
                    .getString("page") : null);
            teasers.add(teaser);
        }

        return teasers;
    }

    /**
     * Unlike teasers, services carry no subtitle and require "picture", so an element without it
     * throws JSONException.
     */
    public List<Service> loadServices(JSONObject wallJSON) throws JSONException {
        List<Service> services = new ArrayList<Service>();
        JSONArray serviceJSON = wallJSON.getJSONArray("service");

        for (int i = 0; i < serviceJSON.length(); i++) {
            Service service = new Service();
            JSONObject jsonObject = serviceJSON.getJSONObject(i);
            service.setId(i);
            service.setName(jsonObject.getString("title"));
            service.setImageUrl(jsonObject.getString("picture"));
            service.setLink(jsonObject.getString("link"));
            service.setAction(jsonObject.getString("action"));
            service.setKiosk(jsonObject.has("kiosk_id") ? jsonObject
                    .getString("kiosk_id") : null);
            service.setMag(jsonObject.has("mag_id") ? jsonObject
                    .getString("mag_id") : null);
            service.setPage(jsonObject.has("page") ? jsonObject
                    .getString("page") : null);
            services.add(service);
        }

        return services;
    }

    /**
     * A missing picture becomes an empty string here, not null. date_publication is required. News
     * items carry no kiosk, magazine or page fields.
     */
    public List<News> loadNews(JSONObject wallJSON) throws JSONException {
        List<News> news = new ArrayList<News>();
        JSONArray newsJSON = wallJSON.getJSONArray("news");

        for (int i = 0; i < newsJSON.length(); i++) {
            News newsItem = new News();
            JSONObject jsonObject = newsJSON.getJSONObject(i);
            newsItem.setId(i);
            newsItem.setName(jsonObject.getString("title"));
            newsItem.setDescription(jsonObject.getString("subtitle"));
            newsItem.setImageUrl(jsonObject.has("picture") ? jsonObject
                    .getString("picture") : "");
            newsItem.setDate(jsonObject.getString("date_publication"));
            newsItem.setLink(jsonObject.getString("link"));
            newsItem.setAction(jsonObject.getString("action"));
            news.add(newsItem);
        }

        return news;
    }

    /**
     * Dispatches on the action string. "external" opens the link in ActWebPage, "kiosk" opens the
     * kiosk with no target, and "deeplink" passes the kiosk, magazine, page and name. Any other
     * value does nothing.
     */
    public void launchAction(Teaser item) {
        String action = item.getAction();

        if (action.equals("external")) {
            actionWeb(item.getLink());
        } else if (action.equals("kiosk")) {
            actionKiosk();
        } else if (action.equals("deeplink")) {
            actionKiosk(item.getKiosk(), item.getMag(), item.getPage(), item.getName());
        }
    }

    public void launchAction(Service item) {
        String action = item.getAction();

        if (action.equals("external")) {
            actionWeb(item.getLink());
        } else if (action.equals("kiosk")) {
            actionKiosk();
        } else if (action.equals("deeplink")) {
            actionKiosk(item.getKiosk(), item.getMag(), item.getPage(), item.getName());
        }
    }

    /**
     * News has no "deeplink" branch, since News items hold no kiosk or magazine ids.
     */
    public void launchAction(News item) {
        String action = item.getAction();

        if (action.equals("external")) {
            actionWeb(item.getLink());
        } else if (action.equals("kiosk")) {
            actionKiosk();
        }
    }

    /**
     * A null or empty link is ignored, so no empty page is opened.
     */
    private void actionWeb(String link) {
        if ((link == null) || (link.isEmpty())) {
            return;
        }
        Intent intent = new Intent(this, ActWebPage.class);
        intent.putExtra(WEB_LINK, link);
        startActivity(intent);
    }

    private void actionKiosk() {
        actionKiosk(null, null, null, null);
    }

    /**
     * Used by search result taps, which only know the publication id.
     */
    private void actionKiosk(String publicationId) {
        actionKiosk(null, publicationId, null, null);
    }

    /**
     * "0" counts as absent for every id. With kCatalogue true and no publication, ActCatalogue
     * opens; otherwise ActKiosk opens. Example: ("3", "12", "5", "Title") opens ActKiosk with
     * catalogue_id 3, magazine_id 12, page_no 5, the title and open_new true. With (null, "0",
     * null, null) and kCatalogue true, ActCatalogue opens with no extras. The page and title are
     * added only when a publication is given.
     */
    private void actionKiosk(String catalogueId, String publicationId, String pageNumber, String publicationTitle) {
        Intent magazine = null;

        if (Boolean.parseBoolean(getString(R.string.kCatalogue)) && (publicationId == null || publicationId.equals("0"))) {
            magazine = new Intent(this, ActCatalogue.class);
        } else {
            magazine = new Intent(this, ActKiosk.class);
        }

        if ((catalogueId != null) && !catalogueId.equals("0")) {
            magazine.putExtra("catalogue_id", catalogueId);
        }

        if ((publicationId != null) && !publicationId.equals("0")) {
            magazine.putExtra("magazine_id", publicationId);

            if ((pageNumber != null) && !pageNumber.equals("0")) {
                magazine.putExtra("page_no", pageNumber);
            }

            magazine.putExtra("magazine_title", publicationTitle);
            magazine.putExtra("open_new", true);
        }
        startActivity(magazine);
    }

    /**
     * The parent's adapter must be an ArrayAdapter, because it is cast before the type test. A
     * SearchAdapter row opens the kiosk on its "id_publication" value. Any other adapter goes to
     * KioskUtils with the position.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayAdapter listAdapter = (ArrayAdapter) parent.getAdapter();
        if (listAdapter instanceof KioskUtils.SearchAdapter) {
            KioskUtils.SearchAdapter adapter = (KioskUtils.SearchAdapter) listAdapter;
            KioskUtils.SearchAdapter.Item item = adapter.getItem(position);
            String publicationId = item.dict.getString("id_publication");

            actionKiosk(publicationId);
        }
        else {
            kioskUtils.onItemClick(listAdapter, position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with doInAppBinding in onCreate.
        kioskUtils.doInAppUnbinding();
    }

    /**
     * The wall provides no search text field, catalogue id or magazine path of its own, so these
     * kiosk-client hooks return null or do nothing.
     */
    @Override
    public EditText getTxtSearch() {
        return null;
    }

    @Override
    public String getCatalogueId() {
        return null;
    }

    @Override
    public void initKioskFinished() {
    }

    @Override
    public String getMagazinePath(String magazineId) {
        return null;
    }

    /**
     * Returns the static field filled in by mServiceConn. It is null until the service connects
     * and again after it disconnects.
     */
    @Override
    public IInAppBillingService getService() {
        return mService;
    }

    @Override
    public ServiceConnection getServiceConn() {
        return mServiceConn;
    }

    /**
     * Static, so it is shared by every instance of this activity and outlives any single one.
     */
    private static IInAppBillingService mService;
    private PathUtils pathUtils;
    /**
     * The connection returned by getServiceConn. It turns the binder into the billing interface
     * when the service connects and clears mService when it disconnects.
     */
    private static ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public String getLang() {
        return "";
    }

    @Override
    public void hideSummaries() {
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
    public void hideBookmarks() {
        // Hides the search result list.
        lst_bookmarks.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard from whichever view holds focus, not the passed view, and then
     * collapses the search field. It relies on onCreateOptionsMenu having set txt_search.
     */
    @Override
    public void hideKeyboard(View view) {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        txt_search.setIconified(true);
    }

    @Override
    public void alert(int title, int message) {
        new AlertUtils(this).alert(title, message);
    }

    @Override
    public void enableSubMenus(boolean enable) {
    }

    @Override
    public ArrayList<NSDictionary> getAllItems() {
        return all_items;
    }

    @Override
    public ListView getLstAccount() {
        return lst_account;
    }

    public void hideAccount() {
        // Hides the account list.
        lst_account.setVisibility(View.GONE);
    }

    /**
     * Parses the response and fills the panels. All four lists are filled before any fragment is
     * created.
     */
    private class WallReader extends JsonObjectReaderAsyncTask {
        @Override
        public void onSuccess(JsonObjectReaderAsyncTask.JsonSpec... results) {
            try {
                // Only the first spec is read, and the layers are under its "result" key.
                JSONObject object = results[0].json;
                wallJSON = object.getJSONObject("result");

                teasers = loadTeasers(wallJSON);
                services = loadServices(wallJSON);
                news = loadNews(wallJSON);
                newsViewPager = loadTeasers(wallJSON, true);

                // On tablets with teasersNewsSwapPlace "true", teasers go into the news frame and
                // news into the teaser frame. The service frame does not change.
                if (getString(R.string.teasersNewsSwapPlace).equals("true") && getResources().getBoolean(R.bool.isTablet)) {
                    teaserFrame = R.id.news_frame;
                    newsFrame = R.id.teaser_frame;
                }

                teaserFragment = new TeaserFragment();
                switchContent(teaserFrame, teaserFragment, "teaser_fragment");

                serviceFragment = new ServiceFragment();
                switchContent(serviceFrame, serviceFragment, "service_fragment");

                // With kNewsViewPager "true", news is shown as a second TeaserFragment whose
                // argument "news" is 1. Otherwise a NewsFragment is used.
                if (getString(R.string.kNewsViewPager).equals("true")) {
                    Bundle args = new Bundle();
                    args.putInt("news", 1);
                    newsViewPagerFragment = new TeaserFragment();
                    newsViewPagerFragment.setArguments(args);
                    switchContent(newsFrame, newsViewPagerFragment,"news_fragment");
                } else {
                    newsFragment = new NewsFragment();
                    // NewsFragment goes through the platform fragment manager instead of
                    // switchContent, so contentFragment is not updated for it.
                    getFragmentManager().beginTransaction()
                            .replace(newsFrame, newsFragment, "news_fragment")
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {

            }
        }

        /**
         * Errors and exceptions change nothing, so the lists and panels stay as they were.
         */
        @Override
        public void onError(int code, String message) {

        }

        @Override
        public void onException(Exception e) {
        }
    }
}
