/*
 * Robolectric tests drive the reader, ScreenSlideActivity, and its companion activities against
 * publications that ActMagazine fetches, unpacks and indexes. Static helpers do the common steps
 * in order: download once, open the reader with its intent extras, wait for the first fragment,
 * move to a screen and wait for it, then wait for a page render before reading its link layer.
 * Further helpers build drags and two-finger pinches. Within a test, state lives on disk and in
 * the database: downloaded files, the last-page preference, bookmarks and search rows. That is why
 * a reopen sees the earlier position and a rewritten PDF is served as it stands.
 */
package com.evnorix.epviewer.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnorix.epviewer.Bookmarks;
import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.SearchDB;
import com.evnorix.epviewer.TestSupport;
import com.evnorix.epviewer.activity.ActKiosk;
import com.evnorix.epviewer.activity.ActMagazine;
import com.evnorix.epviewer.activity.ActSlideShow;
import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.activity.ActWebPage;
import com.evnorix.epviewer.engine.DispatcherViewGroup;
import com.evnorix.epviewer.engine.ForegroundImageView;
import com.evnorix.epviewer.engine.ScreenSlideActivity;
import com.evnorix.epviewer.engine.VScroll;
import com.evnorix.epviewer.engine.VerticalViewPager;
import com.evnorix.epviewer.util.BitmapUtils;
import com.evnorix.epviewer.util.PathUtils;
import com.evnorix.epviewer.widget.VerticalScrollview;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** Downloads publication id through ActMagazine (zip, summary, unzip, search import) unless it is there. */
	static String download(String id) {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		String path = new PathUtils(app).getMagazinePath(id);
		// The PDF named after the id is the mark of a finished download. Once it exists, the
		// activity is not built again, so later calls return the same directory and keep any edits
		// made to its files.
		if (!new File(path, id + ".pdf").exists()) {
			Intent i = new Intent(app, ActMagazine.class).putExtra("magazine_id", id).putExtra("magazine_path", path)
					.putExtra("cover_path", path).putExtra("title", "T");
			ActMagazine m = Robolectric.buildActivity(ActMagazine.class, i).setup().get();
			m.findViewById(R.id.btn_download).performClick();
			// ActMagazine finishes itself when its chain of steps is over, so isFinishing is the
			// signal that the files and search rows are in place.
			TestSupport.await(m::isFinishing);
		}
		return path;
	}

	/**
	 * Every option goes in as a string flag, "0" or "1", with the screen to show in gotoPage; the
	 * short form below passes "-1". The controller is returned so callers can pause, stop and
	 * destroy the reader.
	 */
	static ActivityController<ScreenSlideActivity> open(String id, String multiscroll, String doublePage, String perPage, String gotoPage) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ScreenSlideActivity.class).putExtra("magazine_id", id)
				.putExtra("magazine_path", download(id)).putExtra("magazine_title", "T").putExtra("catalogue_id", "1")
				.putExtra("multiscroll", multiscroll).putExtra("double_page", doublePage).putExtra("page_per_page", perPage)
				.putExtra("goto_page", gotoPage);
		ActivityController<ScreenSlideActivity> c = Robolectric.buildActivity(ScreenSlideActivity.class, i).setup();
		// A multiscroll reader fills the vertical fragment and a plain one the horizontal
		// fragment, so either one being set means the first screen exists.
		TestSupport.await(() -> c.get().getCurrentFragment() != null || c.get().getCurrentVerticalFragment() != null);
		return c;
	}

	static ScreenSlideActivity open(String id) {
		return open(id, "0", "0", "0", "-1").get();
	}

	/**
	 * item is a screen index, not a PDF page. In landscape spreads, screen 2 of a four-page
	 * publication shows page 3. The wait also needs the page's root view, so callers can look
	 * inside it at once.
	 */
	static void go(ScreenSlideActivity a, int item) {
		a.getHorizontalViewPager().setCurrentItem(item, false);
		TestSupport.await(() -> a.getCurrentFragment().getPageNumber() == item && page(a) != null);
	}

	static DispatcherViewGroup page(ScreenSlideActivity a) {
		// The cast holds only for a plain reader; in multiscroll, root views come from the
		// vertical fragment's child.
		return (DispatcherViewGroup) a.getCurrentFragment().getRootView();
	}

	/** Waits for the page's render, draws it once, and returns the link views laid over it. */
	static ViewGroup links(DispatcherViewGroup root) {
		ForegroundImageView fg = root.findViewById(R.id.pdf_area_foreground);
		TestSupport.await(() -> fg.getBitmap() != null);
		// The bitmap takes the root's size, so the root must already be laid out, because
		// createBitmap rejects a width or height of zero.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return root.findViewById(R.id.annotations_insert_point);
	}

	/**
	 * Touch events are relative to v. A drag is a DOWN at (x0, y0), ten MOVEs spaced evenly 10 ms
	 * apart, then an UP at t+110. For example, from 0.8w to 0.1w the fifth move is at 0.45w. One
	 * idle second then lets fling and settle animations run.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int s = 1; s <= 10; s++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * s, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * s / 10, y0 + (y1 - y0) * s / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The two computeScroll calls push any pending scroller step forward before the second
		// idle, so the page index read afterwards is the settled one.
		v.computeScroll();
		v.computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Two fingers on the diagonal through v's centre, each gaps[i] from it on both axes, then lifted. */
	static void pinch(View v, float... gaps) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pp[1].id = 1;
		// Lifting the pointer at index 1 is coded by shifting 1 into the pointer-index bits of
		// ACTION_POINTER_UP.
		int up = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// i runs from -1 to gaps.length, and the gap index is clamped into range. For gaps 180,
		// 165, 80: i=-1 is DOWN of one finger at ±180, i=0 puts the second finger down at ±180,
		// i=1 and i=2 are MOVEs at ±165 and ±80, and i=3 lifts the second finger at ±80.
		for (int i = -1; i <= gaps.length; i++) {
			float g = gaps[Math.max(0, Math.min(i, gaps.length - 1))];
			// Finger 0 sits up-left of the centre and finger 1 down-right, so the distance between
			// them is 2·√2·g.
			pc[0].x = pc[0].y = -g;
			pc[1].x = pc[1].y = g;
			for (MotionEvent.PointerCoords c : pc) { c.x += v.getWidth() / 2f; c.y += v.getHeight() / 2f; }
			int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: i < gaps.length ? MotionEvent.ACTION_MOVE : up;
			// Only the first DOWN reports a single pointer; every later event carries both. Events
			// are 20 ms apart.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, i < 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The closing UP reports a pointer count of 1, so only the first finger's coordinates are
		// read.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (gaps.length + 2), MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static int stored(ScreenSlideActivity a, String id) {
		// The file name joins a fixed prefix with the publication id. The page is kept as a string
		// and parsed here; -9 comes back when nothing was stored.
		return Integer.parseInt(a.getSharedPreferences("com.mediancer.mipade." + id, Context.MODE_PRIVATE).getString("current_magazine_page_no", "-9"));
	}

	/**
	 * Publication 101 has four pages. In portrait each one gets its own screen, so screen 2 is PDF
	 * page 2, and the background view holds that page's thumbnail.
	 */
	@Test
	public void portraitShowsOnePagePerScreen() {
		ScreenSlideActivity a = open("101");
		assertEquals(4, a.getHorizontalViewPager().getAdapter().getCount());
		go(a, 2);
		assertEquals(2, a.getCurrentFragment().getPdfPageNumber());
		ImageView thumb = page(a).findViewById(R.id.pdf_area_background);
		assertNotNull(thumb.getDrawable());
	}

	@Test
	public void landscapeShowsSpreads() {
		RuntimeEnvironment.setQualifiers("+land");
		// In a spread, the reported PDF page is its left page, so screen 1 reports page 1.
		ScreenSlideActivity a = open("101");
		// first page alone, then 1-2, then 3 alone
		assertEquals(3, a.getHorizontalViewPager().getAdapter().getCount());
		go(a, 1);
		assertEquals(1, a.getCurrentFragment().getPdfPageNumber());
		go(a, 2);
		assertEquals(3, a.getCurrentFragment().getPdfPageNumber());
		// double_page: 0-1, then 2 alone
		ScreenSlideActivity d = open("102", "0", "1", "0", "-1").get();
		assertEquals(2, d.getHorizontalViewPager().getAdapter().getCount());
		go(d, 1);
		assertEquals(2, d.getCurrentFragment().getPdfPageNumber());
		// page_per_page: one page a screen in landscape too
		ScreenSlideActivity p = open("101", "0", "0", "1", "-1").get();
		assertEquals(4, p.getHorizontalViewPager().getAdapter().getCount());
		// the late spread 2-3 (its right page is shorter) places its links as the first spread does
		ScreenSlideActivity s = open("101", "0", "1", "0", "0").get();
		ViewGroup.MarginLayoutParams first = (ViewGroup.MarginLayoutParams) links(page(s)).getChildAt(0).getLayoutParams();
		go(s, 1);
		ViewGroup.MarginLayoutParams late = (ViewGroup.MarginLayoutParams) links(page(s)).getChildAt(0).getLayoutParams();
		assertEquals(first.leftMargin, late.leftMargin);
		assertEquals(first.topMargin, late.topMargin);
		assertTrue(late.topMargin > 0);
	}

	@Test
	public void multiscrollPagesSectionsAcrossAndPagesDown() {
		// Publication 103 is read as three sections holding four pages: section 0 has page 0,
		// section 1 has pages 1 and 2, and section 2 has page 3. A vertical fragment's page number
		// is the first page of its section.
		ScreenSlideActivity a = open("103", "1", "0", "0", "-1").get();
		ViewPager h = a.getHorizontalViewPager();
		assertEquals(3, h.getAdapter().getCount());
		// once its page has been drawn, the first section takes the start page
		DispatcherViewGroup first = (DispatcherViewGroup) a.getCurrentVerticalFragment().getCurrentFragment().getRootView();
		links(first);
		// A fresh layout pass and a short idle let the horizontal pager measure again after the
		// first page is drawn.
		h.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// a tap on the page shows the bar
		first.performClick();
		assertTrue(a.getActionBar().isShowing());
		h.setCurrentItem(1, false);
		TestSupport.await(() -> a.getCurrentVerticalFragment().getPageNumber() == 1 && a.getVerticalViewPager() != null
				&& a.getVerticalViewPager().getWidth() > 0);
		// v is kept as section 1's pager so that, after leaving, the same instance can be checked
		// for its rewound item.
		VerticalViewPager v = a.getVerticalViewPager();
		assertEquals(2, v.getAdapter().getCount());
		int w = v.getWidth(), ht = v.getHeight();
		// a sideways drag does not move the section's pager; an upward one goes to the next page
		drag(v, w * .8f, ht / 2f, w * .1f, ht / 2f);
		assertEquals(0, v.getCurrentItem());
		drag(v, w / 2f, ht * .8f, w / 2f, ht * .1f);
		assertEquals(1, v.getCurrentItem());
		TestSupport.await(() -> a.getCurrentVerticalFragment().getCurrentFragment().getPageNumber() == 2);
		// Stored pages and bookmark rows are zero-based, while the dialog counts from one, so page
		// 2 is shown as "Page 3".
		assertEquals(2, stored(a, "103"));
		a.findViewById(R.id.btn_add_bookmark).performClick();
		assertEquals("Page 3 of 103", info());
		// leaving the section rewinds it
		h.setCurrentItem(2, false);
		TestSupport.await(() -> a.getCurrentVerticalFragment().getPageNumber() == 3);
		assertEquals(0, v.getCurrentItem());
		// The kiosk menu item ends the reader.
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_kiosk);
		assertTrue(a.isFinishing());
		// in landscape with double pages, a section still shows its pages one a screen
		RuntimeEnvironment.setQualifiers("+land");
		ScreenSlideActivity l = open("103", "1", "1", "0", "-1").get();
		l.getHorizontalViewPager().setCurrentItem(2, false);
		TestSupport.await(() -> l.getCurrentVerticalFragment().getPageNumber() == 3 && l.getCurrentVerticalFragment().getCurrentFragment() != null
				&& l.getCurrentVerticalFragment().getCurrentFragment().getRootView() != null);
		assertEquals(3, l.getCurrentVerticalFragment().getCurrentFragment().getPdfPageNumber());
		// without a readable summary there are no sections: the pages go as spreads, and the index stays shut
		new File(download("103"), "summary.xml").delete();
		// The summary was deleted from the downloaded directory, so this open reuses files without
		// one.
		ScreenSlideActivity n = open("103", "1", "0", "0", "-1").get();
		assertEquals(3, n.getHorizontalViewPager().getAdapter().getCount());
		shadowOf(n).clickMenuItem(R.id.mnu_pdf_index);
		assertEquals(View.GONE, n.findViewById(R.id.lst_index).getVisibility());
	}

	/**
	 * smoothZoomTo disables the horizontal pager at once. The sixty draws let the drawn zoom reach
	 * its target, which the foreground's matrix shows as scale 2 in entry 0.
	 */
	@Test
	public void zoomRendersThePdfAndStopsPaging() {
		ScreenSlideActivity a = open("101");
		DispatcherViewGroup root = page(a);
		ForegroundImageView fg = root.findViewById(R.id.pdf_area_foreground);
		links(root);
		root.smoothZoomTo(2, root.getWidth() / 2f, root.getHeight() / 2f);
		ViewPager h = a.getHorizontalViewPager();
		assertFalse(h.isEnabled());
		for (int i = 0; i < 60; i++) {
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		float[] m = new float[9];
		fg.getTransformationMatrix().getValues(m);
		assertEquals(2f, m[0], 0.01f);
		TestSupport.await(() -> fg.getBitmap() != null);
		// The same 90%-to-10% drag leaves the pager on screen 0 while zoomed, and moves it to
		// screen 1 once zoom is back at 1.
		drag(h, h.getWidth() * .9f, 100, h.getWidth() * .1f, 100);
		assertEquals(0, h.getCurrentItem());
		root.smoothZoomTo(1);
		assertTrue(h.isEnabled());
		drag(h, h.getWidth() * .9f, 100, h.getWidth() * .1f, 100);
		assertEquals(1, h.getCurrentItem());
		// a pinch down to zoom 1, ending while the drawn zoom still eases down from 2, gives paging back
		TestSupport.await(() -> a.getCurrentFragment().getPageNumber() == 1);
		DispatcherViewGroup next = page(a);
		next.smoothZoomTo(2);
		for (int i = 0; i < 60; i++) {
			next.draw(new Canvas(Bitmap.createBitmap(next.getWidth(), next.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		// Each finger moves from 180 to 80 off the centre, so the spread shrinks by a factor of
		// about 0.44 from zoom 2. The pager must come back even though the eased drawn zoom has
		// not finished.
		pinch(next, 180, 165, 80);
		assertTrue(h.isEnabled());
		// with the children set off by a padding, the link layer takes its own offset, as the page image does
		next.setPadding(0, 10, 0, 0);
		// The idle lets the padding's layout pass run before child positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(10, next.getChildAt(0).getTop());
		next.draw(new Canvas(Bitmap.createBitmap(next.getWidth(), next.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(next.getChildAt(0).getTranslationY(), next.findViewById(R.id.annotations_insert_point).getTranslationY(), 0.01f);
	}

	@Test
	public void indexJumpsToTheEntrysPage() {
		ScreenSlideActivity a = open("101");
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_index);
		ListView index = a.findViewById(R.id.lst_index);
		assertEquals(View.VISIBLE, index.getVisibility());
		assertEquals(3, index.getAdapter().getCount());
		index.performItemClick(null, 2, 0);
		assertEquals(3, a.getHorizontalViewPager().getCurrentItem());
		assertEquals(View.GONE, index.getVisibility());
	}

	@Test
	public void thumbnailsJumpToTheirScreen() {
		ScreenSlideActivity a = open("101");
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_thumbs);
		AdapterView<?> thumbs = a.findViewById(R.id.lst_thumbs);
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		assertEquals(4, thumbs.getAdapter().getCount());
		thumbs.performItemClick(null, 2, 0);
		assertEquals(2, a.getHorizontalViewPager().getCurrentItem());
	}

	/**
	 * Reads the page label of the most recent dialog; this must be the bookmark dialog.
	 */
	static String info() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lbl_add_bookmark_info)).getText().toString();
	}

	static void name(String name) {
		// Names the pending bookmark and confirms it. The trailing await has a condition that is
		// already met, so it only gives work queued by the click its turn.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.txt_bookmark_name)).setText(name);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> true);
	}

	@Test
	public void bookmarksAddListJumpReorderDelete() {
		ScreenSlideActivity a = open("101");
		go(a, 2);
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_bookmarks);
		assertEquals("Page 3 of 101", info());
		name("Ferry");
		go(a, 0);
		a.findViewById(R.id.btn_add_bookmark).performClick();
		name("Cover");
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_bookmarks);
		ListView list = a.findViewById(R.id.lst_bookmarks);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(2, a.getHorizontalViewPager().getCurrentItem());
		// modify: drag the second above the first, then delete it with its row's button
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_bookmarks);
		a.findViewById(R.id.btn_modify_bookmarks).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View grab = list.getChildAt(1).findViewById(R.id.tlv_grabber);
		int[] l = new int[2], g = new int[2];
		list.getLocationOnScreen(l);
		grab.getLocationOnScreen(g);
		// The drag starts 2 px inside row 1's grabber, turned into list coordinates by subtracting
		// the list's screen position, and ends 2 px below the list's top, above row 0.
		drag(list, g[0] - l[0] + 2, g[1] - l[1] + 2, g[0] - l[0] + 2, 2);
		// The store is read again for client, catalogue and magazine before it is checked, so the
		// checks see what the list wrote and not a cached copy.
		Bookmarks.read("demo", "1", "101");
		assertEquals("Cover", Bookmarks.get(0).name);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.btn_delete).performClick();
		Bookmarks.read("demo", "1", "101");
		assertEquals(1, Bookmarks.size());
		// Deleting the Cover row leaves Ferry, which keeps its zero-based page "2".
		assertEquals("2", Bookmarks.get(0).page_no);
		// a kiosk started afresh lists it under its publication
		ActKiosk k = Robolectric.buildActivity(ActKiosk.class).setup().get();
		TestSupport.await(() -> !k.getAllItems().isEmpty());
		shadowOf(k).clickMenuItem(R.id.mnu_kiosk_bookmarks);
		ListView kl = k.findViewById(R.id.lst_bookmarks);
		assertEquals(2, kl.getAdapter().getCount());
		assertEquals("Ferry", ((TextView) kl.getAdapter().getView(1, null, kl).findViewById(R.id.lbl_title)).getText().toString());
	}

	@Test
	public void bookmarkChangesKeepToTheirMagazine() {
		ScreenSlideActivity a = open("101");
		for (String n : new String[] {"One", "Two"}) {
			a.findViewById(R.id.btn_add_bookmark).performClick();
			name(n);
		}
		// another magazine's bookmark sorts first once the store is read whole, as the kiosk's menu reads it
		Bookmarks.Bookmark other = new Bookmarks.Bookmark();
		other.client_id = "demo";
		other.magazine_id = "102";
		other.page_no = "0";
		other.name = "Other";
		Bookmarks.add(other);
		Bookmarks.read("demo", null, null);
		// the list drops its second row above the first, then removes its first row
		a.drop(1, 0);
		a.remove(0);
		Bookmarks.read("demo", null, null);
		assertEquals(2, Bookmarks.size());
		assertEquals("Other", Bookmarks.get(0).name);
		assertEquals("One", Bookmarks.get(1).name);
	}

	@Test
	public void searchListsImportedHitsAndJumps() {
		// The wait is over once the download's search import has added one row matching the prefix
		// query across all publications. The row added next is for 103, and the one-hit list
		// afterwards shows the reader's search is limited to the open publication.
		ScreenSlideActivity a = open("101");
		Context app = RuntimeEnvironment.getApplication();
		TestSupport.await(() -> SearchDB.query(Database.open(app), null, "+ferry*", false).size() == 1);
		SQLiteDatabase db = Database.open(app);
		db.execSQL("insert into search (id_magazine, page, content) values (?, ?, ?)", new Object[] {"103", "4", "Ferry timetable"});
		// The database handle is closed after the insert, so the reader's search opens its own.
		db.close();
		SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.mnu_pdf_search).getActionView();
		sv.setQuery("ferry", true);
		ListView list = a.findViewById(R.id.lst_bookmarks);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(2, a.getHorizontalViewPager().getCurrentItem());
	}

	@Test
	public void shareSendsCheckedPagesAsJpegs() {
		ScreenSlideActivity a = open("101");
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_share);
		ListView list = a.findViewById(R.id.lst_bookmarks);
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.mnu_pdf_share, 0);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertTrue(new File(uris.get(1).getPath()).length() > 0);
		// Files are named by zero-based page, so checked position 2 gives page_2.jpg.
		assertTrue(uris.get(1).getPath().endsWith("page_2.jpg"));
		// one page goes as a single stream
		shadowOf(a).clickMenuItem(R.id.mnu_pdf_share);
		list.setItemChecked(3, true);
		((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.mnu_pdf_share, 0);
		send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("page_3.jpg"));
		// a multiscroll publication (3 sections) offers each of its 4 pages
		ScreenSlideActivity m = open("103", "1", "0", "0", "-1").get();
		shadowOf(m).clickMenuItem(R.id.mnu_pdf_share);
		assertEquals(4, ((ListView) m.findViewById(R.id.lst_bookmarks)).getAdapter().getCount());
	}

	@Test
	public void searchWithoutHitsAlerts() {
		ScreenSlideActivity a = open("101");
		SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.mnu_pdf_search).getActionView();
		sv.setQuery("zeppelin", true);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, a.findViewById(R.id.lout_bookmarks).getVisibility());
	}

	@Test
	public void linksJumpAndOpenPages() {
		ScreenSlideActivity a = open("101");
		ViewGroup links = links(page(a));
		assertEquals(2, links.getChildCount());
		links.getChildAt(1).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://localhost:8642/api?client=demo&epserviceNewsLink=true", web.getDataString());
		links.getChildAt(0).performClick();
		assertEquals(2, a.getHorizontalViewPager().getCurrentItem());
	}

	@Test
	public void linksStartSlideShowAudioAndVideo() throws IOException {
		// Every media source reports a 1000 ms length and no preparation delay, and each created
		// player is collected so its state can be checked after Back.
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		ScreenSlideActivity a = open("101");
		go(a, 1);
		ViewGroup links = links(page(a));
		// Page 1's links, in child order, are a slideshow, an audio clip and a video that plays in
		// the reader's overlay.
		links.getChildAt(0).performClick();
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ActSlideShow.class.getName(), show.getComponent().getClassName());
		assertEquals("7", show.getStringExtra("slideshow_id"));
		links.getChildAt(1).performClick();
		TestSupport.await(() -> players.size() == 1 && players.get(0).isPlaying());
		links.getChildAt(2).performClick();
		ViewGroup overlay = a.findViewById(R.id.vpv_insert);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		VideoView video = overlay.findViewById(R.id.vpv_embedded);
		ShadowVideoView sv = shadowOf(video);
		assertEquals("http://localhost:8642/file?client=demo&file_name=publications/demo/media/sample.mp4", sv.getVideoURIString());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		// Back stops audio and closes the video, a second Back leaves the reader
		a.onBackPressed();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// an embed: link to an mp4 plays that address inside its link
		File pdf = new File(download("101"), "101.pdf");
		// Loading from bytes keeps the document apart from the file it is then saved over.
		// Annotation 2 on page 1 is the video link, now rewritten with the embed scheme. Because
		// the PDF still exists, the next open reads this edited copy without downloading again.
		try (PDDocument d = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
			((PDActionURI) ((PDAnnotationLink) d.getPage(1).getAnnotations().get(2)).getAction()).setURI("embed:" + sv.getVideoURIString());
			d.save(pdf);
		}
		ScreenSlideActivity e = open("101");
		go(e, 1);
		ViewGroup embed = (ViewGroup) links(page(e)).getChildAt(2);
		embed.performClick();
		// An embedded player sits inside the link's second child, leaving the link's first child
		// in place.
		VideoView inside = (VideoView) ((ViewGroup) embed.getChildAt(1)).getChildAt(0);
		assertEquals(sv.getVideoURIString(), shadowOf(inside).getVideoURIString());
	}

	@Test
	public void youTubeLinkFailsQuietlyAndSlideUpShows() {
		ScreenSlideActivity a = open("101");
		go(a, 2);
		ViewGroup links = links(page(a));
		assertEquals(3, links.getChildCount());
		View slideUp = links.getChildAt(1);
		assertTrue(slideUp instanceof VScroll && slideUp instanceof VerticalScrollview);
		assertNotNull(((ImageView) slideUp.findViewById(R.id.img_slideup)).getDrawable());
		ViewGroup.MarginLayoutParams yt = (ViewGroup.MarginLayoutParams) links.getChildAt(0).getLayoutParams();
		// the panel's picture starts at its link's top: that link shares the YouTube link's bottom and is four times as tall
		assertEquals(yt.topMargin - 3 * yt.height, slideUp.findViewById(R.id.vw_slideup_padding).getLayoutParams().height, 2);
		links.getChildAt(0).performClick();
		// The player fragment is looked up by the tag it is given. The test then checks that one
		// view was added to the link besides its first child.
		TestSupport.await(() -> a.getFragmentManager().findFragmentByTag("M7lc1UVf-VE") != null);
		assertEquals(1, ((ViewGroup) links.getChildAt(0)).getChildCount() - 1);
		links.getChildAt(2).performClick();
		assertEquals(0, a.getHorizontalViewPager().getCurrentItem());
	}

	@Test
	public void reopensAtTheLastPage() {
		ActivityController<ScreenSlideActivity> c = open("101", "0", "0", "0", "-1");
		go(c.get(), 3);
		c.pause().stop().destroy();
		assertEquals(3, open("101").getHorizontalViewPager().getCurrentItem());
	}

	@Test
	public void doublePageSpreadsStoreAndBookmarkTheirFirstPage() {
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<ScreenSlideActivity> c = open("102", "0", "1", "0", "-1");
		go(c.get(), 1);
		assertEquals(2, stored(c.get(), "102"));
		c.get().findViewById(R.id.btn_add_bookmark).performClick();
		name("Glaciers");
		Bookmarks.read("demo", "1", "102");
		assertEquals("2", Bookmarks.get(0).page_no);
		// the last screen's thumbnail is its own page
		shadowOf(c.get()).clickMenuItem(R.id.mnu_pdf_thumbs);
		AdapterView<?> thumbs = c.get().findViewById(R.id.lst_thumbs);
		ImageView left = thumbs.getAdapter().getView(1, null, thumbs).findViewById(R.id.img_thumb_left);
		// A lone last page fills the left thumbnail slot, compared pixel by pixel with page 2's
		// picture fitted to 100 dips.
		assertTrue(((BitmapDrawable) left.getDrawable()).getBitmap().sameAs(
				BitmapUtils.fitToVerticalDips(100, download("102") + "/2.png", c.get().getResources())));
		c.pause().stop().destroy();
		assertEquals(1, open("102", "0", "1", "0", "-1").get().getHorizontalViewPager().getCurrentItem());
	}

	@Test
	public void pageLinkInLandscapeFindsItsScreen() {
		RuntimeEnvironment.setQualifiers("+land");
		// The display is rotated as well as given the landscape qualifier, so both agree on
		// landscape. Page 0's link to page 2 then finds screen 1, the spread of pages 1 and 2.
		// With one page to a screen it finds screen 2.
		shadowOf(((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
				.setRotation(Surface.ROTATION_90);
		ScreenSlideActivity a = open("101");
		links(page(a)).getChildAt(0).performClick();
		assertEquals(1, a.getHorizontalViewPager().getCurrentItem());
		// one page a screen
		ScreenSlideActivity p = open("101", "0", "0", "1", "0").get();
		links(page(p)).getChildAt(0).performClick();
		assertEquals(2, p.getHorizontalViewPager().getCurrentItem());
	}

	@Test
	public void slideShowShowsLegendsAndFetchesMissingPictures() {
		String path = download("101");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActSlideShow.class).putExtra("slideshow_id", "7").putExtra("magazine_path", path);
		ViewPager p = Robolectric.buildActivity(ActSlideShow.class, i).setup().get().findViewById(R.id.pgr_slides);
		TestSupport.await(() -> p.getChildCount() == 2);
		assertEquals("Lighthouse at dusk", ((TextView) p.getChildAt(0).findViewById(R.id.img_legend)).getText().toString());
		ImageView b = p.getChildAt(1).findViewById(R.id.img_cover);
		TestSupport.await(() -> b.getDrawable() != null);
		assertTrue(new File(path, "slideshow/7/slide_b.png").length() > 0);
	}

	@Test
	public void unknownSlideShowShowsNothing() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActSlideShow.class).putExtra("slideshow_id", "99").putExtra("magazine_path", download("101"));
		ActSlideShow s = Robolectric.buildActivity(ActSlideShow.class, i).setup().get();
		TestSupport.await(() -> s.findViewById(R.id.pbar_loading).getVisibility() == View.GONE);
		assertEquals(0, ((ViewPager) s.findViewById(R.id.pgr_slides)).getAdapter().getCount());
	}

	@Test
	public void webPageLoadsItsLink() {
		String url = "http://localhost:8642/api?client=demo&epserviceNewsLink=true";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActWebPage.class).putExtra(ActWall.WEB_LINK, url);
		WebView w = Robolectric.buildActivity(ActWebPage.class, i).setup().get().findViewById(R.id.wall_web_view);
		assertEquals(url, shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void annotationOverlayFollowsItsPages() {
		com.evnorix.epviewer.widget.AnnotationOverlay o = new com.evnorix.epviewer.widget.AnnotationOverlay(open("101"));
		Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		o.layout(0, 0, 800, 600);
		o.setPageNumber(1);
		o.draw(c);
		assertEquals(3, ((List<?>) ReflectionHelpers.getField(o, "rightRects")).size());
		// page 0 alone: its own two links, none left from the spread 1-2
		o.setSingle(true);
		o.setPageNumber(0);
		o.draw(c);
		assertEquals(2, ((List<?>) ReflectionHelpers.getField(o, "leftRects")).size());
		assertEquals(0, ((List<?>) ReflectionHelpers.getField(o, "rightRects")).size());
	}
}
