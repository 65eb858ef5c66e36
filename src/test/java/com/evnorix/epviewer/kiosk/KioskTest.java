/*
 * Drives ActKiosk against the stub server through its main uses. These are the publication grid
 * and its covers, the language, year, tag and downloaded filters and their persistence, and the
 * catalogue chooser. They also include deleting a publication, bookmarks, global search, news, the
 * account menu, starting intents and an offline start. KioskSupport starts the kiosk and reads
 * back cells, dialogs and started intents, and tap sends a real touch to a list row.
 */
package com.evnorix.epviewer.kiosk;

import static com.evnorix.epviewer.kiosk.KioskSupport.cell;
import static com.evnorix.epviewer.kiosk.KioskSupport.count;
import static com.evnorix.epviewer.kiosk.KioskSupport.dialog;
import static com.evnorix.epviewer.kiosk.KioskSupport.kiosk;
import static com.evnorix.epviewer.kiosk.KioskSupport.pick;
import static com.evnorix.epviewer.kiosk.KioskSupport.ready;
import static com.evnorix.epviewer.kiosk.KioskSupport.started;
import static com.evnorix.epviewer.kiosk.KioskSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnorix.epviewer.Bookmarks;
import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.TestSupport;
import com.evnorix.epviewer.activity.ActCatalogue;
import com.evnorix.epviewer.activity.ActKiosk;
import com.evnorix.epviewer.util.KioskUtils;
import com.evnorix.epviewer.util.PathUtils;
import com.evnorix.epviewer.widget.IcoMoonFontSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

/** The kiosk screen on the stub server: list, filters, delete, bookmarks, search, news, account, offline. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void listsPublicationsWithCovers() {
		ActKiosk k = kiosk();
		// getAllItems holds all three publications, while the grid shows only the header card and
		// one cell.
		assertEquals(3, k.getAllItems().size());
		// English (the device language): 101 in the header card, 103 as a cover cell
		assertEquals(2, count(k));
		// Covers load in the background, so the check waits until cell 1 has a drawable.
		TestSupport.await(() -> ((ImageView) cell(k, 1).findViewById(R.id.img_cover)).getDrawable() != null);
		assertEquals("Orbit Digest", ((TextView) cell(k, 1).findViewById(R.id.lbl_name)).getText().toString());
		assertEquals("Harbour Weekly", ((TextView) cell(k, 0).findViewById(R.id.lbl_title)).getText().toString());
		PathUtils pu = new PathUtils(ctx);
		// The header card's big cover is written into 101's folder and the cell's small cover into
		// 103's; the kiosk list itself is also kept on disk.
		TestSupport.await(() -> new File(pu.getMagazinePath("101") + "/cover_big.png").length() > 0);
		assertTrue(new File(pu.getMagazinePath("103") + "/cover_small.png").length() > 0);
		assertTrue(new File(pu.getKioskFilename()).exists());
		// the header card's delete button shows its icon in the icomoon font
		Spanned del = (Spanned) ((TextView) cell(k, 0).findViewById(R.id.btn_delete)).getText();
		assertEquals(1, del.getSpans(0, del.length(), IcoMoonFontSpan.class).length);
	}

	@Test
	public void filtersAndToggleChangeTheGridAndSurviveARestart() throws Exception {
		ActKiosk k = kiosk();
		// With nothing downloaded, the downloaded toggle leaves the grid as it was.
		cell(k, 0).findViewById(R.id.btn_downloaded).performClick();
		assertEquals("with nothing downloaded the header and all stay", 2, count(k));
		// Picking Français leaves only the header card, and adding year 2025 leaves no cells at
		// all.
		pick(k, R.id.btn_filter_lang, "Français");
		assertEquals(1, count(k));
		pick(k, R.id.btn_filter_year, "2025");
		assertEquals(0, count(k));

		// A fresh kiosk after ready("101") checks that the filter choices persist across a
		// restart, now with 101 counting as downloaded.
		ready("101");
		k = kiosk();
		assertEquals("the language choice is kept", 1, count(k));
		pick(k, R.id.btn_filter_lang, "English");
		pick(k, R.id.btn_filter_year, "2025");
		assertEquals("a chosen year keeps items that have a month", 2, count(k));
		pick(k, R.id.btn_filter_tag, "space");
		assertEquals(1, count(k));
		// Opening the tag popup and then picking from the year popup must not clear the chosen
		// tag, so the count stays 1.
		cell(k, 0).findViewById(R.id.btn_filter_tag).performClick();
		pick(k, R.id.btn_filter_year, "2025");
		assertEquals("opening the tag popup keeps the chosen tag", 1, count(k));
		pick(k, R.id.btn_filter_tag, "All");
		assertEquals(2, count(k));
		// Only 101 is on disk, so switching to the downloaded view drops the count to 1.
		cell(k, 0).findViewById(R.id.btn_downloaded).performClick();
		assertEquals(1, count(k));

		k = kiosk();
		assertEquals("the downloaded view is kept", 1, count(k));
		assertTrue(((ToggleButton) cell(k, 0).findViewById(R.id.btn_downloaded)).isChecked());
		// btn_all leaves the downloaded view, and the count goes back to 2.
		cell(k, 0).findViewById(R.id.btn_all).performClick();
		assertEquals(2, count(k));
	}

	@Test
	public void catalogueChooserOpensTheKioskOnOneCatalogue() {
		TestSupport.server();
		ActCatalogue c = Robolectric.buildActivity(ActCatalogue.class).setup().get();
		ListView lst = (ListView) c.findViewById(R.id.lst_catalogues);
		// The chooser list fills in the background; its second entry is the French catalogue,
		// whose id is 2.
		TestSupport.await(() -> lst.getAdapter().getCount() == 2);
		assertEquals("Français", lst.getAdapter().getItem(1));
		lst.performItemClick(null, 1, 1);
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals("2", i.getStringExtra("catalogue_id"));
		// A kiosk started with that intent is limited to catalogue 2, which holds only 102.
		ActKiosk k = kiosk(i);
		assertEquals(1, k.getAllItems().size());
		assertEquals("102", k.getAllItems().get(0).getString("id_publication"));
	}

	@Test
	public void deleteRemovesFilesAndBookmarksAfterConfirm() throws Exception {
		File pdf = ready("103");
		new File(pdf.getParent(), "summary.xml").createNewFile();
		Bookmarks.init(ctx);
		Bookmarks.read("demo", null, "103");
		Bookmarks.Bookmark b = new Bookmarks.Bookmark();
		b.client_id = "demo";
		b.magazine_id = "103";
		b.page_no = "1";
		b.name = "x";
		Bookmarks.add(b);
		ActKiosk k = kiosk();
		// Waits until the cover download has written into the publication folder, so nothing is
		// still being written there when the delete runs.
		TestSupport.await(() -> new File(pdf.getParent(), "cover_small.png").exists());
		View delete = cell(k, 1).findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Cancelling keeps the files; the same button is then pressed again and confirmed.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.await(() -> !dialog().isShowing());
		assertTrue(pdf.exists());
		delete.performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming deletes the PDF and summary.xml from the folder and the bookmarks of 103, and
		// it hides the cell's delete button.
		TestSupport.await(() -> !pdf.exists());
		assertFalse(new File(pdf.getParent(), "summary.xml").exists());
		Bookmarks.read("demo", null, "103");
		assertEquals(0, Bookmarks.size());
		assertEquals(View.INVISIBLE, cell(k, 1).findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void bookmarkOpensTheReaderAtItsPage() throws Exception {
		ready("103");
		Bookmarks.init(ctx);
		Bookmarks.read("demo", null, null);
		for (String id : new String[] {"103", "101"}) {
			Bookmarks.Bookmark b = new Bookmarks.Bookmark();
			b.client_id = "demo";
			b.magazine_id = id;
			b.page_no = "2";
			b.name = "p3";
			Bookmarks.add(b);
		}
		ActKiosk k = kiosk();
		k.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_kiosk_bookmarks));
		ListView lst = (ListView) k.findViewById(R.id.lst_bookmarks);
		// rows: header 101, bookmark 101, header 103, bookmark 103
		assertEquals(4, lst.getAdapter().getCount());
		// tap dispatches a real touch, so the list's own click handling decides the outcome; row 0
		// is a header and must leave the list open.
		tap(lst, 0);
		assertEquals("a header row takes no tap", View.VISIBLE, lst.getVisibility());
		// Row 3 is the bookmark of 103, which is on disk, so the reader opens at page 2.
		tap(lst, 3);
		assertEquals("ScreenSlideActivity:2", started(k, "goto_page"));
		// a bookmark of a publication not on the device downloads it first
		k.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_kiosk_bookmarks));
		// Row 1 is the bookmark of 101, which is not on the device, so clicking it starts
		// ActMagazine for 101 instead of the reader.
		lst.performItemClick(null, 1, 1);
		assertEquals("ActMagazine:101", started(k, "magazine_id"));
	}

	@Test
	public void globalSearchListsHitsAndOpensOneAtItsPage() throws Exception {
		ready("103");
		android.database.sqlite.SQLiteDatabase db = Database.open(ctx);
		// A search row is written straight into the table: publication 103, page 3, and the text
		// to find.
		db.execSQL("insert into search values (?, ?, ?)", new String[] {"103", "3", "Telescope buying guide"});
		db.close();
		ActKiosk k = kiosk();
		TextView txt = (TextView) cell(k, 0).findViewById(R.id.txt_search);
		// The lower-case part telesc is expected to find Telescope.
		txt.setText("telesc");
		txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView lst = (ListView) k.findViewById(R.id.lst_bookmarks);
		assertEquals(View.VISIBLE, lst.getVisibility());
		assertTrue(lst.getAdapter() instanceof KioskUtils.SearchAdapter);
		KioskUtils.SearchAdapter.Item hit = (KioskUtils.SearchAdapter.Item) lst.getAdapter().getItem(0);
		assertEquals("Orbit Digest", hit.dict.getString("title"));
		// getView is called directly to read the row text. The stored page 3 is shown as Page 3,
		// while the click opens the reader with goto_page 2.
		View row = lst.getAdapter().getView(0, null, lst);
		assertEquals("Orbit Digest - Page 3", ((TextView) row.findViewById(R.id.lbl_info)).getText().toString());
		lst.performItemClick(row, 0, 0);
		assertEquals("ScreenSlideActivity:2", started(k, "goto_page"));

		// A term with no hit shows the empty-result dialog instead of a list.
		txt.setText("nothing");
		txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(ctx.getString(R.string.alert_empty_search_result_title), title(dialog()));
	}

	@Test
	public void newsOpensTheWebPage() {
		ActKiosk k = kiosk();
		k.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_kiosk_news));
		Intent i = shadowOf(k).getNextStartedActivity();
		assertEquals("com.evnorix.epviewer.activity.ActWebPage", i.getComponent().getClassName());
		// The news link is the web page link with epserviceNewsLink=true appended as a query flag.
		assertTrue(i.getStringExtra("WEB_LINK").endsWith("&epserviceNewsLink=true"));
	}

	@Test
	public void startingIntentOpensOrDownloadsThePublication() throws Exception {
		// One intent serves three cases. 103 not on disk starts ActMagazine, 103 on disk opens the
		// reader at page_no 1, and the unknown id 999 starts nothing. putExtra changes i itself
		// and returns it.
		Intent i = new Intent(ctx, ActKiosk.class).putExtra("magazine_id", "103").putExtra("open_new", true).putExtra("page_no", "1");
		assertEquals("ActMagazine:103", started(kiosk(i), "magazine_id"));
		ready("103");
		assertEquals("ScreenSlideActivity:1", started(kiosk(i), "goto_page"));
		assertEquals(null, started(kiosk(i.putExtra("magazine_id", "999")), "magazine_id"));
	}

	/**
	 * The list is measured and laid out at 1080 by 1920 px so its rows exist as children, and pos
	 * becomes a child index by subtracting the first visible position. The touch lands mid-row, so
	 * a row from 100 to 200 px is hit at 150. The main looper then runs one second of virtual
	 * time, so the list's posted click and timeouts take effect.
	 */
	private static void tap(ListView lst, int pos) {
		lst.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lst.layout(0, 0, 1080, 1920);
		View row = lst.getChildAt(pos - lst.getFirstVisiblePosition());
		float y = (row.getTop() + row.getBottom()) / 2f;
		lst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		lst.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void unpaidAccountOffersASubscriptionThatCannotBeBought() {
		ActKiosk k = kiosk();
		// The account list offers subscribing first. Choosing it hides the list and opens the
		// account dialog, and nothing is started for a result.
		k.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_kiosk_account));
		ListView lst = (ListView) k.findViewById(R.id.lst_account);
		assertEquals(View.VISIBLE, lst.getVisibility());
		assertEquals(ctx.getString(R.string.label_account_subscribe), lst.getAdapter().getItem(0));
		lst.performItemClick(null, 0, 0);
		assertEquals(View.GONE, lst.getVisibility());
		assertEquals(ctx.getString(R.string.title_account), title(dialog()));
		assertEquals(null, shadowOf(k).getNextStartedActivityForResult());
	}

	@Test
	public void offlineStartUsesTheKeptListElseOffersRetry() {
		// The first kiosk runs online and keeps the list on disk; with no active network, the next
		// kiosk shows the same three publications from that list.
		kiosk();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ActKiosk k = kiosk();
		assertEquals(3, k.getAllItems().size());

		// Without the kept list, the activity is built directly, because kiosk() would wait for a
		// grid adapter. The no-connection dialog offers a retry; retrying while still offline
		// shows a second dialog, and that dialog's negative button finishes the activity.
		new File(new PathUtils(ctx).getKioskFilename()).delete();
		ActKiosk k2 = Robolectric.buildActivity(ActKiosk.class).setup().get();
		TestSupport.await(() -> dialog() != null && dialog().isShowing());
		AlertDialog first = dialog();
		assertEquals(ctx.getString(R.string.title_no_connection), title(first));
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// dialog() returns the latest dialog, so the wait ends once the retry has shown a new one.
		TestSupport.await(() -> dialog() != first);
		assertNotSame(first, dialog());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.await(k2::isFinishing);
	}
}
