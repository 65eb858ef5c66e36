/*
 * Shows a PDF magazine in a horizontal pager: one PDF page per screen, two pages side by side in
 * landscape, or, in multiscroll mode, one screen per section from summary.xml with a vertical
 * pager inside it. onCreate opens the document and builds the section lookup arrays through
 * listSummaries. It then picks the start page from the intent or from saved preferences and sets
 * up the overlays: a summary list, a thumbnail strip, and one shared list that shows bookmarks,
 * search hits or pages to share. The pager adapter's setPrimaryItem tracks the current fragment,
 * saves the shown page and restarts annotation flashing, while getPDFPosition and getPagerPosition
 * convert between PDF pages and pager screens. Taps on any overlay go through onItemClick, which
 * maps the chosen page to a screen, or to a section and a page in it, and then closes the
 * overlays.
 */
package com.evnorix.epviewer.engine;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.commonsware.cwac.tlv.TouchListView;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.devsmart.android.ui.HorizontalListView;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.evnorix.epviewer.Bookmarks;
import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.SearchDB;
import com.evnorix.epviewer.util.AlertUtils;
import com.evnorix.epviewer.util.BitmapUtils;
import com.evnorix.epviewer.widget.IcoMoonFontSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScreenSlideActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
TouchListView.DropListener, TouchListView.RemoveListener {
    /**
     * Outer pager with one item per screen of pages, or one per section in multiscroll; its
     * adapter is HorizontalScreenSlidePagerAdapter.
     */
    private HorizontalViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * True while bookmark edit mode is on; onItemClick then ignores taps, and bookmark rows show
     * their grabber and delete controls.
     */
    private boolean modifying = false;
    /**
     * Zero-based PDF page to open at. In multiscroll, setPrimaryItem consumes it once and sets it
     * to -1; the thumbnail and share lists also scroll to it.
     */
    private int page_no = 0;
    private int selected_page_no = 0;

    /**
     * Start page from the intent as a string; null or "-1" falls back to the page stored by
     * savePageNo.
     */
    private String goto_page;

    /**
     * One list inside lout_pages shared by bookmarks, search results and the share picker. Each
     * show method swaps its adapter and choice mode, and onItemClick tells them apart by adapter
     * class.
     */
    private TouchListView lst_pages;
    private HorizontalListView lst_thumbs;
    private ListView lst_summary;
    private View lout_pages;
    private View lout_bm_control;
    private Button btn_modify_bookmarks;
    private Button btn_add_bookmark;
    private SearchView txt_search;

    private ShareListener share_listener;
    private ActionBar action_bar;

    private BookmarksAdapter adp_bookmarks;
    private SummaryAdapter adp_summary;
    private ThumbsAdapter adp_thumbs;
    private SearchAdapter adp_search;
    private ShareAdapter adp_share;

    /**
     * PDF page count, or the number of sections when multiscroll is kept; -1 until onCreate sets
     * it.
     */
    public int page_count = -1;
    public int screen_count = -1;
    /**
     * Always the PDF's page count, whatever the mode, and the row count of the share list.
     */
    public int full_page_count = -1;
    /**
     * Set by onConfigurationChanged and cleared by the first getItemPosition call after it.
     */
    private boolean orientationChanged = false;

    //Document
    public Document m_doc;
    private String path;
    private String magazine_path;
    private String magazine_id;
    private String catalogue_id;
    private String magazine_title;
    /**
     * Mode flags, each on only when its intent extra is exactly "1"; onCreate turns multiscroll
     * off when summary.xml can't be read.
     */
    private boolean multiscroll;
    private boolean double_page;
    private boolean page_per_page;

    /**
     * Section lookup tables filled by listSummaries. Counts and first pages are indexed by
     * section, while sectionForPageArray and pageInSectionArray are indexed by zero-based PDF
     * page; all four stay null if summary.xml never parses.
     */
    private int[] pageCountInSectionArray;
    private int[] sectionForPageArray;
    private int[] pageFirstInSectionArray;
    private int[] pageInSectionArray;

    /**
     * Set by setPrimaryItem: currentFragment outside multiscroll and currentVerticalFragment
     * inside it. Back handling, page taps and orientation changes act on them.
     */
    private ScreenSlidePageFragment currentFragment = null;
    private VerticalScreenSlidePageFragment currentVerticalFragment = null;
    private FullscreenAnnotation currentFullScreen = null;
    //Video
    private VideoView videoView = null;

    /**
     * Each call also paints the container black and centres it vertically, so even callers that
     * only test its visibility restyle it.
     */
    public RelativeLayout getVideoLayout()
    {
        RelativeLayout vlay = (RelativeLayout)this.findViewById(R.id.vpv_insert);
        vlay.setBackgroundColor(Color.BLACK);
        vlay.setGravity(Gravity.CENTER_VERTICAL);
        return vlay;
    }

    public void setVideoView(VideoView vv)
    {
        videoView = vv;
    }

    public VerticalScreenSlidePageFragment getCurrentVerticalFragment() {
        return currentVerticalFragment;
    }

    public ScreenSlidePageFragment getCurrentFragment() {
        return currentFragment;
    }

    public void registerFullScreen(FullscreenAnnotation f)
    {
        currentFullScreen = f;
    }

    public void unregisterFullScreen()
    {
        currentFullScreen = null;
    }

    public int[] getPageCountInSectionArray() {
        return pageCountInSectionArray;
    }

    public int[] getSectionForPageArray() {
        return sectionForPageArray;
    }

    public int[] getPageFirstInSectionArray() {
        return pageFirstInSectionArray;
    }

    public int[] getPageInSectionArray() {
        return pageInSectionArray;
    }

    public Document getDocument() {
        return this.m_doc;
    }

    /**
     * Get the PDF document path. This is used for getting resources.
     * @return the original path to the PDF document
     */
    public String getDocumentPath() {
        return this.path;
    }

    /**
     * Get the magazine path. This is used for getting resources.
     * @return the path to the magazine resources (not the original PDF document)
     */
    public String getMagazinePath() {
        return this.magazine_path;
    }

    /**
     * Get the magazine ID. This is useful when referring to resources without using the
     * whole magazine path.
     * @return the document's ID
     */
    public String getMagazineId() {
        return this.magazine_id;
    }

    /**
     * Get the horizontal view pager. This is only really useful in multiscroll mode.
     * @return the view pager
     */
    public HorizontalViewPager getHorizontalViewPager() {
        return this.mPager;
    }

    /**
     * Get the vertical view pager. This is only really useful in multiscroll mode.
     * @return the view pager (or null if not in multiscroll mode)
     */
    public VerticalViewPager getVerticalViewPager() {
        // Null until setPrimaryItem has run in multiscroll mode, since only that sets
        // currentVerticalFragment.
        if (currentVerticalFragment != null)  {
            return this.currentVerticalFragment.getPager();
        } else {
            return null;
        }

    }

    /**
     * Return the page position as per the PDF document. This is useful if we're
     * in landscape mode where the PDF document is half the size in terms of pages.
     * @param position the page position as per the PDF document pager
     * @return the page position as per the actual document
     */
    public int getPDFPosition(int position) {
        if (page_per_page == true) {
            return position;
        }
        // Portrait shows one page per screen, and screen 0 is page 0 in every layout, so both
        // cases map one to one.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                || position <= 0) {
            return position;
        }

        // Landscape spreads: with a single cover, screen 1 holds pages 1 and 2, so screen 3 starts
        // at 2*3-1 = 5; with double_page, screen 3 starts at page 6.
        if (double_page) {
            return 2 * position;
        } else {
            return 2 * position - 1;
        }
    }

    /**
     * Return the page position as per the pager. This is useful if we're in landscape
     * mode where the pager is half the size in comparison to the PDF document.
     * @param position the page position as per the PDF document
     * @return the page position as per the pager
     */
    public int getPagerPosition(int position) {
        if (page_per_page == true) {
            return position;
        }
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                || position <= 0) {
            return position;
        }

        // Inverse of getPDFPosition. With double_page, page 5 maps to screen 5/2 = 2; otherwise
        // Math.round puts pages 2k-1 and 2k on screen k, so page 3 gives round(1.5) = 2 and page 4
        // gives 2.
        if (double_page) {
            return position / 2;
        } else {
            return Math.round(position / 2f);
        }
    }

    public boolean getDoublePage() {
        return this.double_page;
    }

    /**
     * Number of screens used by the thumbnail strip; only landscape without multiscroll or
     * page_per_page pairs pages. With 7 pages, double_page gives ceil(3.5) = 4 and the
     * single-cover layout gives floor(3.5) + 1 = 4; with 8 pages they give 4 and 5.
     */
    public int getPageCountDouble() {
        if (multiscroll == true) {
            return full_page_count;
        }
        if (page_per_page == true) {
            return full_page_count;
        }
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return full_page_count;
        }
        if (double_page) {
            return (int) Math.ceil(page_count / 2f);
        } else {
            return (int) Math.floor(page_count / 2f) + 1;
        }
    }

    /**
     * True when each screen shows one PDF page: in multiscroll sections, in page_per_page mode or
     * in any orientation other than landscape.
     */
    public boolean isSingle() {
        return multiscroll == true || page_per_page == true || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True when page 0 stands alone: in portrait, or in landscape without double_page. In
     * page_per_page mode it returns false.
     */
    public boolean isFirstSingle() {
        return page_per_page == false && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || double_page == false);
    }

    /**
     * True when the last screen holds one page. Only the landscape spread layout can make it
     * false: double_page with an even count, or a single cover with an odd count, so 7 pages give
     * cover, 1-2, 3-4, 5-6, all paired.
     */
    public boolean isLastSingle() {
        boolean last_single = true;
        if (page_per_page == false && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (double_page) {
                last_single = page_count % 2 == 1;
            } else {
                last_single = (page_count - 1) % 2 == 1;
            }
        }
        return last_single;
    }

    public boolean isMultiscroll() {
        return this.multiscroll;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        // radaee license
        Global.rectColor = -R.anim.abc_fade_in;
        // Initialises the PDF library with licence strings from resources before the Document
        // below is opened.
        Global.Init(this, 1, "Example Press", getString(R.string.radae_email), getString(R.string.radae_licence));

        Intent intent = getIntent();
        goto_page = intent.getStringExtra("goto_page");
        magazine_path = intent.getStringExtra("magazine_path");
        magazine_id = intent.getStringExtra("magazine_id");
        catalogue_id = intent.getStringExtra("catalogue_id");
        magazine_title = intent.getStringExtra("magazine_title");
        multiscroll = "1".equals(intent.getStringExtra("multiscroll"));
        // Multiscroll requests a fixed landscape or locked orientation instead of following the
        // sensor; the other modes follow the full sensor.
        if (multiscroll == true) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        double_page = "1".equals(intent.getStringExtra("double_page"));
        page_per_page = "1".equals(intent.getStringExtra("page_per_page"));

        // The PDF is expected at <magazine_path>/<magazine_id>.pdf. The same folder is read for
        // summary.xml and for the summary and thumbnail images.
        path = magazine_path + "/" + magazine_id + ".pdf";
        m_doc = new Document();
        m_doc.Open(path, null);

        adp_summary = new SummaryAdapter(this);

        lst_summary = (ListView)findViewById(R.id.lst_index);
        lst_summary.setVisibility(View.GONE);
        lst_summary.setAdapter(adp_summary);
        lst_summary.setOnItemClickListener(this);

        // Read before listSummaries runs, which also sizes its page arrays from the document.
        full_page_count = m_doc.GetPageCount();
        // Without a readable summary there are no sections, so the pages go as without multiscroll.
        if (multiscroll == true && listSummaries() == null) {
            multiscroll = false;
        }
        // Multiscroll counts one pager screen per section. listSummaries runs a second time here,
        // rebuilding the lookup arrays from the same file.
        if (multiscroll == false) {
            page_count = m_doc.GetPageCount();
            screen_count = getPageCountDouble();
        } else {
            NSArray arr = listSummaries();
            page_count = arr.count();
            screen_count = page_count;
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (HorizontalViewPager)findViewById(R.id.pager);
        mPagerAdapter = new HorizontalScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setOnClickListener(this);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(0);

        adp_share = new ShareAdapter(this);
        share_listener = new ShareListener();

        adp_thumbs = new ThumbsAdapter(this);

        lst_thumbs = (HorizontalListView)findViewById(R.id.lst_thumbs);
        lst_thumbs.setAdapter(adp_thumbs);
        lst_thumbs.setVisibility(View.GONE);
        lst_thumbs.setOnItemClickListener(this);

        lout_pages = findViewById(R.id.lout_bookmarks);
        lout_pages.setVisibility(View.GONE);

        lout_bm_control = findViewById(R.id.lout_bookmarks_control);
        lout_bm_control.setVisibility(View.GONE);

        lst_pages = (TouchListView)findViewById(R.id.lst_bookmarks);

        // Bookmarks is used through static calls. It is initialised and loaded for this client,
        // catalogue and magazine before BookmarksAdapter copies this magazine's entries from it.
        Bookmarks.init(this);
        Bookmarks.read(getString(R.string.kClient), catalogue_id, magazine_id);

        adp_bookmarks = new BookmarksAdapter(this);

        btn_modify_bookmarks = (Button)findViewById(R.id.btn_modify_bookmarks);
        btn_modify_bookmarks.setOnClickListener(this);
        btn_add_bookmark = (Button)findViewById(R.id.btn_add_bookmark);
        btn_add_bookmark.setOnClickListener(this);

        // The action bar starts hidden; showActionBar brings it back when the shown page's root
        // view is tapped.
        action_bar = getActionBar();
        action_bar.setDisplayShowTitleEnabled(false);
        action_bar.setDisplayHomeAsUpEnabled(false);
        String bar_logo = getString(R.string.kShowLogoInBar);
        if (bar_logo.equals("true")) {
            action_bar.setDisplayShowHomeEnabled(true);
        } else {
            action_bar.setDisplayShowHomeEnabled(false);
        }
        action_bar.setLogo(R.drawable.ic_logo);
        action_bar.hide();

        // Start-page sources in order: a restored page_no, then a goto_page extra, then the saved
        // preference. Each overrides the previous one when present and not "-1".
        if (savedInstanceState != null) {
            page_no = savedInstanceState.getInt("page_no", 0);
        }
        if (goto_page == null || goto_page.equals("-1")) {
            String pref_name = "com.mediancer.mipade." + magazine_id;
            goto_page = getSharedPreferences(pref_name, Context.MODE_PRIVATE).getString("current_magazine_page_no", null);
        }
        if (goto_page != null && goto_page.equals("-1") == false) {
            // Integer.valueOf throws NumberFormatException on a non-numeric string, and onCreate
            // does not catch it.
            page_no = Integer.valueOf(goto_page);
        }
        int init_destination = page_no;
        // In multiscroll the pager goes to the section holding the page, so page 5 with sections
        // at pages 0-2, 3-6 and 7-9 goes to section 1; setPrimaryItem later moves the vertical
        // pager using page_no. Otherwise the PDF page becomes a screen index.
        if (this.multiscroll) {
            int[] section_for_page_array = getSectionForPageArray();
            init_destination = section_for_page_array[init_destination];
            mPager.setCurrentItem(init_destination);
        } else {
            init_destination = getPagerPosition(init_destination);
            mPager.setCurrentItem(init_destination);
        }
    }

    /**
     * Stores the 0-based PDF page shown, which onCreate reads back as the start page.
     */
    void savePageNo(int pdf_page_no) {
        getSharedPreferences("com.mediancer.mipade." + magazine_id, Context.MODE_PRIVATE).edit()
                .putString("current_magazine_page_no", String.valueOf(pdf_page_no)).apply();
    }

    public void onBackPressed (boolean runSuper)
    {
        // With runSuper false the call goes to the no-argument override below, which runs the same
        // steps.
        if (runSuper) {
            if (currentFragment != null)
                ((DispatcherViewGroup)currentFragment.getRootView()).destroyAudioAnnotations();
            if (getVideoLayout().getVisibility() == View.VISIBLE) {
                if (videoView != null )
                    videoView.stopPlayback();
                getVideoLayout().removeAllViews();
                getVideoLayout().setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        } else {
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the current page's audio annotations first. A visible video overlay is then
        // stopped, emptied and hidden instead of leaving the activity, so back leaves only when no
        // video is shown.
        if (currentFragment != null)
            ((DispatcherViewGroup)currentFragment.getRootView()).destroyAudioAnnotations();
        if (getVideoLayout().getVisibility() == View.VISIBLE) {
            if (videoView != null )
                videoView.stopPlayback();
            getVideoLayout().removeAllViews();
            getVideoLayout().setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Submitting runs search and returns true, so SearchView does no default handling; text
     * changes return false and trigger nothing here.
     */
    private SearchView.OnQueryTextListener search_listener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query);
            return true;
        }
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each menu title is replaced by one glyph from the icon font through IcoMoonFontSpan, and
        // the search item's action view gets search_listener.
        IcoMoonFontSpan icomoon = new IcoMoonFontSpan(this);
        getMenuInflater().inflate(R.menu.pdf_reader, menu);
        menu.findItem(R.id.mnu_pdf_kiosk).setTitle(icomoon.span("\ue90d"));
        menu.findItem(R.id.mnu_pdf_search).setTitle(icomoon.span("\ue904"));
        menu.findItem(R.id.mnu_pdf_index).setTitle(icomoon.span("\ue90b"));
        menu.findItem(R.id.mnu_pdf_thumbs).setTitle(icomoon.span("\ue90a"));
        menu.findItem(R.id.mnu_pdf_bookmarks).setTitle(icomoon.span("\ue901"));
        menu.findItem(R.id.mnu_pdf_share).setTitle(icomoon.span("\ue907"));
        txt_search = (SearchView)menu.findItem(R.id.mnu_pdf_search).getActionView();
        txt_search.setOnQueryTextListener(search_listener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and kiosk both leave through onBackPressed(true). Each overlay item hides the
        // others first, and the show methods toggle, so picking the same item twice closes it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(true);
        } else if (item.getItemId() == R.id.mnu_pdf_kiosk) {
            onBackPressed(true);
        } else if (item.getItemId() == R.id.mnu_pdf_index) {
            hideThumbs();
            hideList();
            showSummary();
        } else if (item.getItemId() == R.id.mnu_pdf_thumbs) {
            hideSummary();
            hideList();
            showThumbs();
        } else if (item.getItemId() == R.id.mnu_pdf_bookmarks) {
            hideSummary();
            hideThumbs();
            // With no bookmarks stored, the bookmark item opens the add dialog instead of an empty
            // list.
            if (Bookmarks.size() == 0) {
                addBookmark();
            } else {
                showBookmarks();
            }
        } else if (item.getItemId() == R.id.mnu_pdf_share) {
            hideSummary();
            hideThumbs();
            showShareList();
        } else {
            hideSummary();
            hideThumbs();
            hideList();
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by id; any other view is a page root whose taps may bring up the
        // action bar.
        if (v.getId() == R.id.btn_add_bookmark) {
            addBookmark();
        } else if (v.getId() == R.id.btn_modify_bookmarks) {
            // Leaving edit mode detaches the drag and remove listeners so rows can't be moved;
            // entering it attaches this activity. notifyDataSetChanged then redraws rows with or
            // without their grabber and delete button.
            if (modifying) {
                modifying = false;
                btn_modify_bookmarks.setText(R.string.label_modify_bookmarks);
                btn_add_bookmark.setVisibility(View.VISIBLE);
                lst_pages.setDropListener(null);
                lst_pages.setRemoveListener(null);
            } else {
                modifying = true;
                btn_modify_bookmarks.setText(android.R.string.ok);
                btn_add_bookmark.setVisibility(View.INVISIBLE);
                lst_pages.setDropListener(this);
                lst_pages.setRemoveListener(this);
            }
            adp_bookmarks.notifyDataSetChanged();
        } else if (v.getId() == R.id.btn_delete) {
            // The row tag is the bookmark itself, and remove takes its position in this list.
            remove(adp_bookmarks.localBookmarks.indexOf(v.getTag()));
        } else {
            // Only the root view of the page now shown counts; in multiscroll that is the visible
            // page inside the current section. Taps on other roots that still carry this listener
            // are ignored.
            if(v == (multiscroll ? currentVerticalFragment.getCurrentFragment() : currentFragment).getRootView()) {
                showActionBar();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> ap, View v, int pos, long id) {
        // Finds a target screen from the adapter of whichever list was tapped, then closes every
        // overlay and the action bar before moving. In multiscroll a PDF page p goes to section
        // sectionForPageArray[p] at vertical index pageInSectionArray[p].
        int new_page_no = 0;
        // Taps during bookmark edit mode are meant for dragging and deleting, not for navigation.
        if (modifying) {
            return;
        }
        Object adapter = ap.getAdapter();
        int new_section_index = 0;
        if (adapter instanceof SummaryAdapter) {
            NSDictionary dic = (NSDictionary)ap.getItemAtPosition(pos);
            if (multiscroll) {
                // Summary entries hold a 1-based "page", so 1 is subtracted. With sections at
                // pages 1, 4 and 8, page "5" becomes PDF page 4, section 1, index 1.
                new_page_no = Integer.parseInt(dic.getString("page")) - 1;
                int[] section_for_page_array = getSectionForPageArray();
                new_section_index = section_for_page_array[new_page_no];
                int[] page_in_section_array = getPageInSectionArray();
                new_page_no = page_in_section_array[new_page_no];
            } else {
                new_page_no = getPagerPosition(Integer.parseInt(dic.getString("page")) - 1);
            }
        } else if (adapter instanceof ThumbsAdapter) {
            // Outside multiscroll a thumbnail position is already a screen index, because
            // ThumbsAdapter counts with getPageCountDouble; in multiscroll each thumbnail is one
            // PDF page.
            new_page_no = pos;
            if (multiscroll) {
                int[] section_for_page_array = getSectionForPageArray();
                new_section_index = section_for_page_array[new_page_no];
                int[] page_in_section_array = getPageInSectionArray();
                new_page_no = page_in_section_array[new_page_no];
            }
        } else if (adapter instanceof BookmarksAdapter) {
            Bookmarks.Bookmark b = (Bookmarks.Bookmark)ap.getItemAtPosition(pos);
            // Bookmarks store the zero-based PDF page as a string.
            new_page_no = Integer.parseInt(b.page_no);
            if (multiscroll) {
                int[] section_for_page_array = getSectionForPageArray();
                new_section_index = section_for_page_array[new_page_no];
                int[] page_in_section_array = getPageInSectionArray();
                new_page_no = page_in_section_array[new_page_no];
            } else {
                new_page_no = getPagerPosition(new_page_no);
            }
        } else if (adapter instanceof SearchAdapter) {
            NSDictionary dic = (NSDictionary)ap.getItemAtPosition(pos);
            // Search hits also carry a 1-based "page", mapped the same way as summary entries.
            new_page_no = Integer.parseInt(dic.getString("page")) - 1;
            if (multiscroll) {
                int[] section_for_page_array = getSectionForPageArray();
                new_section_index = section_for_page_array[new_page_no];
                int[] page_in_section_array = getPageInSectionArray();
                new_page_no = page_in_section_array[new_page_no];
            } else {
                new_page_no = getPagerPosition(new_page_no);
            }
        } else if (adapter instanceof ShareAdapter) {
            // Share rows are only checked; the pager does not move.
            v.setSelected(true);
            v.setActivated(true);
            lst_pages.setItemChecked(pos, true);
            return;
        } else {
            new_page_no = 0;
        }
        hideSummary();
        hideThumbs();
        hideList();
        hideActionBar();
        if (multiscroll) {
            mPager.setCurrentItem(new_section_index);
            // Without a vertical fragment yet, only the section changes.
            if (currentVerticalFragment != null) {
                currentVerticalFragment.getPager().setCurrentItem(new_page_no);
                currentVerticalFragment.getPager().dataSetChanged();
            }
        } else {
            mPager.setCurrentItem(new_page_no);
        }
    }

    /**
     * from and to are positions in this magazine's list.
     */
    @Override
    public void drop(int from, int to) {
        // Rows are turned into indexes in the full Bookmarks list with Bookmarks.indexOf, since
        // other magazines' bookmarks may lie between them. With A, X, B where only A and B belong
        // here, drop(0, 1) moves index 0 to index 2.
        Bookmarks.move(Bookmarks.indexOf(adp_bookmarks.getItem(from)), Bookmarks.indexOf(adp_bookmarks.getItem(to)));
        adp_bookmarks.notifyDataSetChanged();
    }

    /**
     * which is a position in this magazine's list. When its last bookmark is deleted, modify mode
     * ends, the modify button is disabled and the list closes.
     */
    @Override
    public void remove(int which) {
        // The adapter is refreshed before getCount is read, because notifyDataSetChanged rebuilds
        // its filtered list from Bookmarks.
        Bookmarks.remove(Bookmarks.indexOf(adp_bookmarks.getItem(which)));
        adp_bookmarks.notifyDataSetChanged();
        if (adp_bookmarks.getCount() == 0) {
            modifying = false;
            btn_modify_bookmarks.setEnabled(false);
            btn_modify_bookmarks.setText(R.string.label_modify_bookmarks);
            btn_add_bookmark.setVisibility(View.VISIBLE);
            lst_pages.setDropListener(null);
            lst_pages.setRemoveListener(null);
            hideList();
        }
    }

    /**
     * Rows are summary.xml entries showing a title, a subtitle and a 75-dip thumbnail named
     * summary_<page - 1>.png.
     */
    private class SummaryAdapter extends ArrayAdapter<NSDictionary> {
        private LayoutInflater inflater;

        private class ViewHolder {
            TextView lbl_title;
            TextView lbl_info;
            ImageView img_thumb;
        }

        public SummaryAdapter(Context context) {
            this(context, 0);
        }
        public SummaryAdapter(Context context, int id) {
            super(context, id);
            inflater = LayoutInflater.from(context);
        }

        public void init() {
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            NSDictionary dic;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);
                holder = new ViewHolder();
                holder.img_thumb = (ImageView)convertView.findViewById(R.id.img_thumb);
                holder.lbl_title = (TextView)convertView.findViewById(R.id.lbl_title);
                holder.lbl_info = (TextView)convertView.findViewById(R.id.lbl_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            dic = getItem(position);
            holder.lbl_title.setText(dic.getString("title"));
            holder.lbl_info.setText(dic.getString("subtitle"));
            int page_no = Integer.parseInt(dic.getString("page")) - 1;
            holder.img_thumb.setImageBitmap(BitmapUtils.fitToVerticalDips(75, magazine_path + "/summary_" + page_no + ".png", getResources()));
            return convertView;
        }
    }

    /**
     * Parses summary.xml as an array of dictionaries whose 1-based "page" is where each section
     * starts, and fills the four section arrays from it. A section runs to the page before the
     * next one starts, and the last runs to the end of the document. Any exception while parsing
     * or filling returns null.
     */
    private NSArray listSummaries() {
        try {
            NSArray arr = (NSArray)PropertyListParser.parse(new File(magazine_path, "summary.xml"));
            int pageCount = m_doc.GetPageCount();
            int sectionCount = arr.count();

            this.sectionForPageArray = new int[pageCount];
            this.pageInSectionArray = new int[pageCount];
            this.pageFirstInSectionArray = new int[sectionCount];
            this.pageCountInSectionArray = new int[sectionCount];

            for (int indexOfArray = 0; indexOfArray < sectionCount; indexOfArray++) {
                NSDictionary dic1 = (NSDictionary)arr.objectAtIndex(indexOfArray);
                NSDictionary dic2 = null;
                // dic2 is the next section, absent for the last one.
                if (indexOfArray < (sectionCount - 1) && arr.objectAtIndex(indexOfArray + 1) != null) {
                    dic2 = (NSDictionary)arr.objectAtIndex(indexOfArray + 1);
                }
                int startPage = Integer.parseInt(dic1.getString("page"));
                int endPage = 0;
                // Here endPage is a count: pageCount - startPage + 1 for the last section, and the
                // next start minus this one for the others.
                if (dic2 == null) {
                    endPage = pageCount - startPage + 1;
                } else {
                    endPage = Integer.parseInt(dic2.getString("page")) - startPage;
                }

                // convert to zero-based start and exclusive end
                endPage += startPage;
                startPage -= 1;
                endPage -= 1;

                // With 10 pages and sections at 1, 4 and 8, the sections become pages 0-2, 3-6 and
                // 7-9, with counts 3, 4 and 3.
                pageFirstInSectionArray[indexOfArray] = startPage;
                pageCountInSectionArray[indexOfArray] = endPage - startPage;

                // Pages before the first section's start are never written, so they keep the
                // default section 0 and index 0.
                for (int indexOfPages = startPage; indexOfPages < endPage; ++indexOfPages) {
                    sectionForPageArray[indexOfPages] = indexOfArray;
                    pageInSectionArray[indexOfPages] = indexOfPages - startPage;
                }
            }

            return arr;
        } catch (Exception e) {
            return null;
        }
    }


    private void showSummary() {
        NSArray arr;

        // Toggles: a visible list is closed. Otherwise summary.xml is read again, which also
        // rebuilds the section arrays. The list opens only if the file parses; on failure it stays
        // hidden, with its old items already cleared.
        if (lst_summary.getVisibility() == View.VISIBLE) {
            hideSummary();
            return;
        }
        adp_summary.clear();
        arr = listSummaries();
        if (arr == null) {
            return;
        }
        NSObject[] list = arr.getArray();
        for (NSObject item : list) {
            adp_summary.add((NSDictionary)item);
        }
        adp_summary.init();
        lst_summary.setVisibility(View.VISIBLE);
    }

    private void hideSummary() {
        lst_summary.setVisibility(View.GONE);
    }

    private void hideList() {
        // Closing the shared list also ends bookmark edit mode, restores the button label and the
        // add button, and detaches the drag and remove listeners, so the list always reopens in
        // normal mode.
        lout_pages.setVisibility(View.GONE);
        modifying = false;
        btn_modify_bookmarks.setText(R.string.label_modify_bookmarks);
        btn_add_bookmark.setVisibility(View.VISIBLE);
        lst_pages.setSelected(false);
        lst_pages.setDropListener(null);
        lst_pages.setRemoveListener(null);
    }

    /**
     * Horizontal strip with one item per pager screen. In the landscape spread layout an item
     * shows two page images from <magazine_path>/<page>.png, and otherwise one.
     */
    private class ThumbsAdapter extends BaseAdapter {
        private final String TAG = ThumbsAdapter.class.getSimpleName();
        /**
         * Cached by init, which showThumbs calls before the strip is shown.
         */
        private boolean first_single;
        private boolean last_single;

        private LayoutInflater inflater;

        private class ViewHolder {
            ImageView left;
            ImageView right;

        }

        public ThumbsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void init() {
            this.first_single = isFirstSingle();
            this.last_single = isLastSingle();
        }

        @Override
        public synchronized int getCount() {
            return getPageCountDouble();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Maps a thumbnail position to its first PDF page. Unlike getPDFPosition, it reads
         * kContinuousDoublePages from resources instead of double_page: position 3 gives 6 when
         * that string parses as true, and 5 otherwise.
         */
        public int getPage(int position) {
            if (position == 0) {
                return 0;
            }
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return position;
            }

            boolean continuousDoublePages = Boolean.parseBoolean(getString(R.string.kContinuousDoublePages));
            if (continuousDoublePages) {
                return 2 * position;
            }
            return 2 * position - 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String path;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_reader_thumb, parent, false);
                holder = new ViewHolder();
                holder.left = (ImageView)convertView.findViewById(R.id.img_thumb_left);
                holder.right = (ImageView)convertView.findViewById(R.id.img_thumb_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Multiscroll and portrait use the position itself as the page.
            if (multiscroll) {
                path = String.format("%s/%d.png", magazine_path, position);
                holder.left.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                holder.right.setVisibility(View.GONE);
            }
            else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                path = String.format("%s/%d.png", magazine_path, position);
                holder.left.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                holder.right.setVisibility(View.GONE);
            } else if (position == 0 && first_single == true) {
                path = String.format("%s/%d.png", magazine_path, 0);
                holder.left.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                holder.right.setVisibility(View.GONE);
            } else if (position == getCount() - 1 && last_single == true) {
                // The single last page is 2p with double_page and 2p - 1 after a single cover;
                // with 8 pages and a single cover, position 4 shows page 7.
                path = String.format("%s/%d.png", magazine_path, double_page ? 2 * position : 2 * position - 1);
                holder.left.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                holder.right.setVisibility(View.GONE);
            } else if (double_page == true) {
                path = String.format("%s/%d.png", magazine_path, 2 * position);
                holder.left.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                path = String.format("%s/%d.png", magazine_path, 2 * position + 1);
                holder.right.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                holder.right.setVisibility(View.VISIBLE);
            } else {
                // With a single cover, position 1 shows pages 1 and 2 and position 3 shows pages 5
                // and 6; without one, the pair is 2p and 2p+1.
                int shift_left = (first_single == true) ? 1 : 0;
                path = String.format("%s/%d.png", magazine_path, 2 * position - shift_left);
                holder.left.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                path = String.format("%s/%d.png", magazine_path, 2 * position + 1 - shift_left);
                holder.right.setImageBitmap(BitmapUtils.fitToVerticalDips(100, path, getResources()));
                holder.right.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    private void showThumbs() {
        // Toggles like the other overlays. init refreshes the cached cover and last-page flags for
        // the current orientation before the strip is drawn, and the strip scrolls to page_no.
        if (lst_thumbs.getVisibility() == View.VISIBLE) {
            hideThumbs();
            return;
        }
        adp_thumbs.init();
        lst_thumbs.setVisibility(View.VISIBLE);
        lst_thumbs.setSelection(page_no);
    }

    private void hideThumbs() {
        lst_thumbs.setVisibility(View.GONE);
    }

    private void showBookmarks() {
        // Puts the bookmark adapter into the shared list together with its control bar, and clears
        // any multi-choice mode the share list left set.
        if (lout_pages.getVisibility() == View.VISIBLE) {
            hideList();
            return;
        }
        lout_pages.setVisibility(View.VISIBLE);
        lout_bm_control.setVisibility(View.VISIBLE);
        lst_pages.setAdapter(adp_bookmarks);
        lst_pages.setOnItemClickListener(this);
        lst_pages.setMultiChoiceModeListener(null);
        lst_pages.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /**
     * The dialog shows and stores the page read from the pagers when it opens. In multiscroll it
     * is the section's first page plus the index in its vertical pager; otherwise it is the PDF
     * page of the current screen.
     */
    private void addBookmark() {
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        final View text_entry_view = factory.inflate(R.layout.dlg_add_bookmark, null);

        TextView lbl_info = (TextView)text_entry_view.findViewById(R.id.lbl_add_bookmark_info);
        final int current_page_no;
        if (multiscroll) {
            int current_section_no = getHorizontalViewPager().getCurrentItem();
            int current_page_in_section = getVerticalViewPager().getCurrentItem();
            int[] page_first_in_section = getPageFirstInSectionArray();
            // Section 1 starting at page 3, at vertical index 2, gives page 5, shown as 6.
            current_page_no = page_first_in_section[current_section_no] + current_page_in_section;
        } else {
            current_page_no = getPDFPosition(mPager.getCurrentItem());
        }
        // The label shows the 1-based page; the stored page_no stays zero-based.
        lbl_info.setText(String.format(getString(R.string.label_add_bookmark_info), current_page_no + 1, magazine_id));

        AlertDialog dlg_add_bookmark = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AddBookmarkDialog))
                .setView(text_entry_view)
                .setTitle(R.string.label_add_bookmark)
                .setPositiveButton(R.string.label_add_bookmark, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText txt = (EditText)text_entry_view.findViewById(R.id.txt_bookmark_name);
                        try {
                            String title = txt.getText().toString();
                            Bookmarks.Bookmark b = new Bookmarks.Bookmark();
                            b.client_id = getString(R.string.kClient);
                            b.catalogue_id = catalogue_id;
                            b.magazine_id = magazine_id;
                            b.page_no = String.valueOf(current_page_no);
                            b.name = title;
                            Bookmarks.add(b);
                            // After an add the modify button is enabled again, since remove
                            // disables it when this magazine's list empties.
                            if (Bookmarks.size() > 0) {
                                btn_modify_bookmarks.setEnabled(true);
                                lst_pages.setDropListener(null);
                                lst_pages.setRemoveListener(null);
                            }
                            adp_bookmarks.notifyDataSetChanged();

                            Toast toast = Toast.makeText(ScreenSlideActivity.this, title, Toast.LENGTH_LONG);
                            toast.show();
                        } catch (NullPointerException e) {
                            System.out.println(">>> getText(): "+e);
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        Window window = dlg_add_bookmark.getWindow();
        // Window.setLayout takes its sizes in pixels.
        window.setLayout(200, 150);
        dlg_add_bookmark.show();
    }

    /**
     * Shows only this magazine's bookmarks, copied from the static Bookmarks list by magazine_id.
     * The copy is rebuilt on every notifyDataSetChanged, so each change to Bookmarks must be
     * followed by that call for row positions to match.
     */
    private class BookmarksAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private class ViewHolder {
            TextView lbl_title;
            TextView lbl_info;
            ImageView btn_delete;
            ImageView img_thumb;
            ImageView img_grabber;
        }

        private List<Bookmarks.Bookmark> localBookmarks = new ArrayList<Bookmarks.Bookmark>();

        public BookmarksAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            for (int indexOfBookmarks = 0; indexOfBookmarks < Bookmarks.size(); indexOfBookmarks++) {
                Bookmarks.Bookmark b = Bookmarks.get(indexOfBookmarks);
                if (b.magazine_id.equals(magazine_id)) {
                    localBookmarks.add(b);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            localBookmarks = new ArrayList<Bookmarks.Bookmark>();
            for (int indexOfBookmarks = 0; indexOfBookmarks < Bookmarks.size(); indexOfBookmarks++) {
                Bookmarks.Bookmark b = Bookmarks.get(indexOfBookmarks);
                if (b.magazine_id.equals(magazine_id)) {
                    localBookmarks.add(b);
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return localBookmarks.size();
        }

        @Override
        public Bookmarks.Bookmark getItem(int position) {
            return localBookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Bookmarks.Bookmark bookmark;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_bookmark, parent, false);
                holder = new ViewHolder();
                holder.img_thumb = (ImageView)convertView.findViewById(R.id.img_thumb);
                holder.lbl_title = (TextView)convertView.findViewById(R.id.lbl_title);
                holder.lbl_info = (TextView)convertView.findViewById(R.id.lbl_info);
                holder.btn_delete = (ImageView)convertView.findViewById(R.id.btn_delete);
                holder.img_grabber = (ImageView)convertView.findViewById(R.id.tlv_grabber);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            bookmark = this.getItem(position);
            holder.lbl_title.setText(bookmark.name);
            // page_no is zero-based: the label adds 1, and the thumbnail file name uses it as it
            // is.
            holder.lbl_info.setText(String.format(getString(R.string.label_page), Integer.parseInt(bookmark.page_no) + 1));
            holder.img_thumb.setImageBitmap(BitmapUtils.fitToVerticalDips(75, magazine_path + "/summary_" + bookmark.page_no + ".png", getResources()));

            // In edit mode the delete button carries its bookmark as a tag, which onClick uses to
            // find the row to remove.
            if(modifying) {
                holder.img_grabber.setVisibility(View.VISIBLE);
                holder.btn_delete.setVisibility(View.VISIBLE);
                holder.btn_delete.setOnClickListener(ScreenSlideActivity.this);
                holder.btn_delete.setTag(bookmark);
            } else {
                holder.img_grabber.setVisibility(View.GONE);
                holder.btn_delete.setVisibility(View.GONE);
                holder.btn_delete.setOnClickListener(null);
            }
            return convertView;
        }
    }

    private void search(String phrase) {
        // Each whitespace-separated word becomes +word*, so "red car" is passed to SearchDB.query
        // as "+red*+car*", and the hits go to showSearchResult.
        String[] words = phrase.split("\\s+");
        String s = "";
        for (int indexOfWord = 0; indexOfWord < words.length; indexOfWord++) {
            s += "+" + words[indexOfWord] + "*";
        }
        ArrayList<NSDictionary> result = new ArrayList<NSDictionary>();
        String searchV2 = getString(R.string.kSearchV2);
        android.database.sqlite.SQLiteDatabase db;
        // When kSearchV2 is "true", the shared database is queried; otherwise the client's
        // search.db under the external files folder. Both are restricted to this magazine.
        if (searchV2 != null && "true".equals(searchV2)){
            db = Database.open(this);
            result = SearchDB.query(db, magazine_id, s.trim(), false);
        } else {
            String dbpath = getExternalFilesDir(null).getAbsolutePath()
                    + "/" + getString(R.string.kClient) + "/search.db";
            result = SearchDB.query(dbpath, magazine_id, s.trim(), false);
        }
        showSearchResult(result);
    }

    /**
     * Result rows show the snippet parsed as HTML, the 1-based page from the hit, and the summary
     * thumbnail for page - 1.
     */
    private class SearchAdapter extends ArrayAdapter<NSDictionary> {
        private LayoutInflater inflater;

        private class ItemViewHolder {
            TextView lbl_title;
            TextView lbl_info;
            ImageView img_thumb;

        }

        public SearchAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);
                holder = new ItemViewHolder();
                holder.img_thumb = (ImageView)convertView.findViewById(R.id.img_thumb);
                holder.lbl_title = (TextView)convertView.findViewById(R.id.lbl_title);
                holder.lbl_info = (TextView)convertView.findViewById(R.id.lbl_info);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }

            NSDictionary dic = this.getItem(position);
            holder.lbl_title.setText(Html.fromHtml(dic.getString("snippet")));
            holder.lbl_info.setText(String.format(getString(R.string.label_page),
                    Integer.parseInt(dic.getString("page"))));
            holder.img_thumb.setImageBitmap(BitmapUtils.fitToVerticalDips(75, magazine_path + "/summary_" + (Integer.parseInt(dic.getString("page")) - 1) + ".png", getResources()));
            return convertView;
        }
    }

    private void showSearchResult(ArrayList<NSDictionary> result) {
        // An empty or null result only raises an alert and leaves the shared list as it was.
        if (result == null || result.size() == 0) {
            new AlertUtils(this).alert(R.string.alert_empty_search_result_title, R.string.alert_empty_search_result_message);
            return;
        }

        if (adp_search == null) {
            adp_search = new SearchAdapter(this);
        }
        adp_search.clear();
        adp_search.addAll(result);

        // Hits are shown in the shared list without the bookmark controls and with no choice mode,
        // so a tap navigates.
        lout_pages.setVisibility(View.VISIBLE);
        lout_bm_control.setVisibility(View.GONE);

        lst_pages.setAdapter(adp_search);
        lst_pages.setOnItemClickListener(this);
        lst_pages.setMultiChoiceModeListener(null);
        lst_pages.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    private Intent getShareIntent() {
        // Plain-text send intent carrying a fixed text.
        Intent local_share_intent = new Intent(Intent.ACTION_SEND);
        local_share_intent.setType("text/plain");
        String share_text = "Share text.";
        // Add data to the intent, the receiving app will decide what to do with it.
        local_share_intent.putExtra(Intent.EXTRA_TEXT, share_text);

        return local_share_intent;
    }

    /**
     * One row per PDF page (full_page_count), where the position is the 0-based page and the
     * label adds one.
     */
    private class ShareAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private class ItemViewHolder {
            TextView lbl_title;
            TextView lbl_info;
            ImageView img_thumb;

        }

        public ShareAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public synchronized int getCount() {
            return full_page_count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);
                holder = new ItemViewHolder();
                holder.img_thumb = (ImageView)convertView.findViewById(R.id.img_thumb);
                holder.lbl_title = (TextView)convertView.findViewById(R.id.lbl_title);
                holder.lbl_info = (TextView)convertView.findViewById(R.id.lbl_info);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }

            holder.lbl_title.setText(String.format(getString(R.string.label_page), position + 1));
            holder.lbl_info.setVisibility(View.GONE);
            // Thumbnails reuse the summary images, summary_<position>.png, where the position is
            // the zero-based page.
            holder.img_thumb.setImageBitmap(BitmapUtils.fitToVerticalDips(75, magazine_path + "/summary_" + position + ".png", getResources()));
            return convertView;
        }
    }

    /**
     * Drives the action mode that the share list's modal multi-choice mode starts; when the mode
     * is destroyed the list is always closed.
     */
    private class ShareListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.mnu_pdf_share) {
                // The checked positions are zero-based PDF pages, because ShareAdapter has one row
                // per page.
                share(lst_pages.getCheckedItemPositions());
                hideList();
                mode.finish();
                return true;
            }

            // if action is not recognised
            hideList();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.pdf_reader_context, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            hideList();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
    }

    /**
     * Renders each checked page at twice its size into a JPEG under the app's external files
     * folder, then sends all of them in one intent, with the app name and magazine title as
     * subject.
     */
    private void share(SparseBooleanArray arr) {
        Page page;
        Intent share = new Intent();
        String subject = getString(R.string.app_name) + " - " + magazine_title;
        String text = "https://play.google.com/store/apps/details?id=" + getPackageName();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < arr.size(); ++i) {
            int page_no = arr.keyAt(i);
            boolean checked = arr.valueAt(i);
            // getCheckedItemPositions can keep positions that were unchecked, with false values,
            // so each one is tested.
            if (checked) {
                page = m_doc.GetPage(page_no);
                int w = (int) m_doc.GetPageWidth(page_no);
                int h = (int) m_doc.GetPageHeight(page_no);
                Bitmap.Config config = Bitmap.Config.ARGB_8888;
                // The matrix scales by 2 and flips the y axis, offset by the 2h bitmap height,
                // because PDF page coordinates grow upward; the bitmap starts white.
                Matrix mat = new Matrix(2.0f, -2.0f, 0, 2 * h);
                Bitmap bitmap_share = Bitmap.createBitmap(2 * w, 2 * h, config);
                bitmap_share.eraseColor(Color.WHITE);
                page.RenderToBmp(bitmap_share, mat);
                // Page 3 is written to page_3.jpg. A failed write is ignored, and its URI is still
                // added.
                String file_path = getExternalFilesDir(null) + "/page_" + page_no + ".jpg";
                try {
                    FileOutputStream out = new FileOutputStream(file_path);
                    bitmap_share.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch(IOException e) {
                }
                uris.add(Uri.parse("file://" + file_path));
            }
        }
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        // More than one entry sends ACTION_SEND_MULTIPLE with the URI list; otherwise the first
        // URI goes as a single stream.
        if (arr.size() > 1) {
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        startActivity(share);
    }

    private void showShareList() {
        // Toggles the shared list. MULTIPLE_MODAL lets rows be checked while share_listener runs
        // the action mode, and the list scrolls to page_no.
        if (lout_pages.getVisibility() == View.VISIBLE) {
            hideList();
            return;
        }
        lout_pages.setVisibility(View.VISIBLE);
        lout_bm_control.setVisibility(View.GONE);

        lst_pages.setAdapter(adp_share);
        lst_pages.setOnItemClickListener(this);
        lst_pages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lst_pages.setMultiChoiceModeListener(share_listener);
        lst_pages.setSelection(page_no);
    }

    /**
     * Makes showActionBar act only on alternate calls: a call that finds it set just clears it and
     * returns.
     */
    private boolean action_bar_shown = false;
    private void showActionBar() {
        if(action_bar_shown == true) {
            action_bar_shown = false;
            return;
        }

        // Showing the bar restarts annotation flashing on the visible page, which in multiscroll
        // is the current page of the current section.
        if (action_bar.isShowing() == false) {
            action_bar.show();
            if (multiscroll == true) {
                ScreenSlidePageFragment f = currentVerticalFragment.getCurrentFragment();
                DispatcherViewGroup viewGroup = (DispatcherViewGroup) f.getRootView();
                viewGroup.setFlashing(false);
                viewGroup.setDidFlashAnnotations(false);
                viewGroup.setShouldFlashAnnotations(true);
                viewGroup.recalculateAndFlashAnnotations();
            } else {
                DispatcherViewGroup viewGroup = (DispatcherViewGroup) currentFragment.getRootView();
                viewGroup.setFlashing(false);
                viewGroup.setDidFlashAnnotations(false);
                viewGroup.setShouldFlashAnnotations(true);
                viewGroup.recalculateAndFlashAnnotations();
            }
        }
        action_bar_shown = true;
    }

    public void hideActionBar () {
        // Hiding the bar closes every overlay too; nothing happens while the bar is already
        // hidden.
        if (action_bar.isShowing()) {
            hideSummary();
            hideThumbs();
            hideList();
            action_bar.hide();
        }
    }

    // View pager
    private class HorizontalScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public HorizontalScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new fragment built from the current layout flags: a vertical
            // section pager in multiscroll, otherwise one screen of pages. The position is a
            // section index or a screen index.
            Fragment fragment;
            if (multiscroll == true) {
                fragment = VerticalScreenSlidePageFragment.create(
                        page_count,
                        magazine_path,
                        isSingle(),
                        isFirstSingle(),
                        isLastSingle(),
                        isMultiscroll(),
                        position);
            } else {
                fragment = ScreenSlidePageFragment.create(
                        page_count,
                        magazine_path,
                        isSingle(),
                        isFirstSingle(),
                        isLastSingle(),
                        isMultiscroll(),
                        position);
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager may call this more than once for the same item. Every call saves the shown
            // page, but outside multiscroll flashing restarts only when the shown page number
            // changes.
            super.setPrimaryItem(container, position, object);
            if (multiscroll == true) {
                int savedPageNo = page_no;
                int destinationPage = -1;
                // A page_no other than -1 is a start page waiting from onCreate. It becomes an
                // index within its section and is cleared, so later calls don't move the vertical
                // pager again.
                if (page_no != -1) {
                    int[] pages = getPageInSectionArray();
                    destinationPage = pages[page_no];
                    page_no = -1;
                } else {
                    // On a section change, the previous section's page loses its audio annotations
                    // and its vertical pager returns to index 0, so that section reopens at its
                    // start.
                    if (currentVerticalFragment != null && currentVerticalFragment != object) {
                        DispatcherViewGroup viewGroup = (DispatcherViewGroup) currentVerticalFragment.getCurrentFragment().getRootView();
                        viewGroup.destroyAudioAnnotations();
                        viewGroup.setOnClickListener(ScreenSlideActivity.this);
                        currentVerticalFragment.getPager().setCurrentItem(0);
                    }
                }
                currentVerticalFragment = (VerticalScreenSlidePageFragment) object;

                try {
                    if (destinationPage != -1) {
                        currentVerticalFragment.getPager().setCurrentItem(destinationPage);
                    }
                    ScreenSlidePageFragment f = currentVerticalFragment.getCurrentFragment();
                    savePageNo(f.getPageNumber());
                    DispatcherViewGroup viewGroup = (DispatcherViewGroup) f.getRootView();
                    viewGroup.setFlashing(false);
                    viewGroup.setDidFlashAnnotations(false);
                    viewGroup.setShouldFlashAnnotations(true);
                    viewGroup.recalculateAndFlashAnnotations();
                    viewGroup.setOnClickListener(ScreenSlideActivity.this);
                } catch (Exception e) {
                    // If any step throws, page_no is put back so that a later call can apply the
                    // start page again.
                    page_no = savedPageNo;
                }
            } else {
                if(currentFragment != null && currentFragment != object) {
                    DispatcherViewGroup viewGroup = (DispatcherViewGroup) currentFragment.getRootView();
                    viewGroup.destroyAudioAnnotations();
                    viewGroup.setOnClickListener(ScreenSlideActivity.this);
                }
                int currentPage = -1;
                if(currentFragment != null) {
                    currentPage = currentFragment.getPageNumber();
                }
                currentFragment = (ScreenSlidePageFragment) object;
                // A screen saves its first PDF page; in the single-cover layout, screen 3 saves 5.
                savePageNo(getPDFPosition(position));

                if(currentPage != currentFragment.getPageNumber()) {
                    try {
                        DispatcherViewGroup viewGroup = (DispatcherViewGroup) currentFragment.getRootView();
                        viewGroup.setFlashing(false);
                        viewGroup.setDidFlashAnnotations(false);
                        viewGroup.setShouldFlashAnnotations(true);
                        viewGroup.recalculateAndFlashAnnotations();
                        viewGroup.setOnClickListener(ScreenSlideActivity.this);
                    } catch (Exception e) {
                    }
                }
            }
        }

        /*
        * Using NONE as return value in order to reload the screen fragment
        */
        @Override
        public int getItemPosition(Object object) {
            // After an orientation change one call returns POSITION_NONE even in multiscroll.
            // Outside multiscroll every item is rebuilt on each notifyDataSetChanged, so each
            // screen is built again with the current layout flags.
            if(ScreenSlideActivity.this.orientationChanged == true) {
                ScreenSlideActivity.this.orientationChanged = false;
                return POSITION_NONE;
            }
            if (multiscroll == false) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public int getCount() {
            // Matches getPageCountDouble for the PDF layout. With 7 pages and double_page only the
            // last screen is single, 7/2 + 1 = 4; with 8 pages and double_page neither is, 8/2 =
            // 4; with 8 pages and a single cover the last is also single, 8/2 + 1 = 5.
            if (multiscroll == true) {
                return page_count;
            }
            if (page_per_page == true) {
                return page_count;
            }
            // Outside landscape each PDF page is its own screen.
            if (isSingle() == true) {
                return full_page_count;
            }
            if (isFirstSingle() == true && isLastSingle() == true) {
                return Math.abs(page_count/2) + 1;
            } else if (isFirstSingle() == true || isLastSingle() == true) {
                return Math.abs(page_count/2) + 1;
            } else {
                return page_count / 2;
            }
        }
    }


    /*
     * This will allow landscape / portrait orientation and not break the content.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The PDF page is read from the current fragment before the layout changes. The pager is
        // then rebuilt and moved to the screen showing that page: the page itself in portrait, or
        // getPagerPosition of it in landscape, so page 5 goes to screen 3 with a single cover.
        ScreenSlidePageFragment f = currentFragment;
        int page_no_save = f.getPdfPageNumber();
        int orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if (multiscroll == false && newConfig.orientation != -1) {
            orientationChanged = true;
            mPagerAdapter.notifyDataSetChanged();
            adp_thumbs.notifyDataSetChanged();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mPager.setCurrentItem(page_no_save);
                mPagerAdapter.notifyDataSetChanged();
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                page_no_save = getPagerPosition(page_no_save);
                mPager.setCurrentItem(page_no_save);
                mPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // page_no is stored as it stands; in multiscroll it is -1 once setPrimaryItem has used it.
        outState.putInt("page_no", page_no);
    }

    /**
     * The PDF document opened in onCreate is closed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_doc.Close();
    }
}
