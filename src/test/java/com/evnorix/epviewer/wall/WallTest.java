/*
 * Robolectric tests that build ActWall against the server started by TestSupport.server() and
 * inspect the three parts it places in frames: a ViewPager of teasers, a GridView of services and
 * a ListView of news. Each part is the first child of its frame, and wall() returns only once the
 * news part is present. A tap is checked through the next activity the shadow recorded, by class
 * name and extras. The last two tests cover the lifecycle: loading that finishes after state was
 * saved and the activity stopped, and a recreate that must bring back all three parts at once.
 */
package com.evnorix.epviewer.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.TestSupport;
import com.evnorix.epviewer.activity.ActKiosk;
import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.activity.ActWebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** The wall on the stub server: its three parts, the taps on each kind of item, search, account, recreation. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

	/**
	 * Kept in a field so the recreate test can call recreate() on the controller that wall()
	 * built.
	 */
	private ActivityController<ActWall> controller;

	private ActWall wall() {
		// The server must be up before setup(), which is when the activity starts loading its
		// layers.
		TestSupport.server();
		controller = Robolectric.buildActivity(ActWall.class).setup();
		ActWall w = controller.get();
		TestSupport.await(() -> part(w, R.id.news_frame) != null);
		return w;
	}

	/**
	 * Null until the activity has added a view to the frame, which is the condition wall() waits
	 * on.
	 */
	private static View part(ActWall w, int frame) {
		return ((ViewGroup) w.findViewById(frame)).getChildAt(0);
	}

	private static View teaserPage(ActWall w, int position) {
		ViewPager pager = (ViewPager) part(w, R.id.teaser_frame);
		// Asks the adapter for the page directly, so no swipe is needed; the cast holds only
		// because this adapter uses the page view as its key object.
		return (View) pager.getAdapter().instantiateItem(pager, position);
	}

	private static Intent started(ActWall w, Class<?> cls) {
		// getNextStartedActivity removes the intent it returns, so two calls in one test read two
		// starts in order.
		Intent intent = shadowOf(w).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void showsTeasersServicesAndNews() {
		ActWall w = wall();
		assertEquals(3, ((ViewPager) part(w, R.id.teaser_frame)).getAdapter().getCount());
		ImageView image = (ImageView) teaserPage(w, 2).findViewById(R.id.wall_teaser_display);
		// The picture loads in the background; a width of 80 is what tells the served teaser image
		// apart from the error placeholder.
		TestSupport.await(() -> image.getDrawable() != null);
		Drawable picture = image.getDrawable();
		assertEquals("the teaser picture, not the error placeholder", 80, picture.getIntrinsicWidth());

		GridView services = (GridView) part(w, R.id.service_frame);
		assertEquals(3, services.getAdapter().getCount());
		// getView with a null convertView inflates a fresh cell for position 1 without laying out
		// the grid.
		View cell = services.getAdapter().getView(1, null, services);
		assertEquals("Orbit Digest", ((TextView) cell.findViewById(R.id.wall_service_title)).getText().toString());

		ListView news = (ListView) part(w, R.id.news_frame);
		assertEquals(2, news.getAdapter().getCount());
		View row = news.getAdapter().getView(1, null, news);
		assertEquals("2025-02-01", ((TextView) row.findViewById(R.id.wall_news_date)).getText().toString());
		assertEquals("New in the kiosk", ((TextView) row.findViewById(R.id.wall_news_title)).getText().toString());
	}

	@Test
	public void externalTeaserOpensItsLink() throws Exception {
		ActWall w = wall();
		teaserPage(w, 2).findViewById(R.id.wall_teaser_display).performClick();
		// Teaser 2 is the external kind: its link reaches ActWebPage unchanged under
		// ActWall.WEB_LINK.
		assertEquals("http://localhost:8642/api?client=demo&epserviceNewsLink=true", started(w, ActWebPage.class).getStringExtra(ActWall.WEB_LINK));
		// Home opens the website, a page the server serves
		shadowOf(w).clickMenuItem(android.R.id.home);
		// Second started intent of the test; opening a connection to it proves the link points at
		// a page the server answers with 200.
		URL home = new URL(started(w, ActWebPage.class).getStringExtra(ActWall.WEB_LINK));
		assertEquals(200, ((HttpURLConnection) home.openConnection()).getResponseCode());
	}

	@Test
	public void kioskServiceOpensTheKiosk() {
		ActWall w = wall();
		GridView services = (GridView) part(w, R.id.service_frame);
		// The kiosk service is cell 0; performItemClick calls the grid's item click listener as a
		// real tap would.
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
		Intent intent = started(w, ActKiosk.class);
		// Kiosk opened without a publication: either no extras at all or none naming a magazine.
		assertTrue(intent.getExtras() == null || !intent.hasExtra("magazine_id"));
	}

	@Test
	public void deeplinkTeaserOpensThePublication() {
		ActWall w = wall();
		// Teaser 0 is a deeplink, and all its fields arrive as string extras, with open_new set as
		// a boolean.
		teaserPage(w, 0).findViewById(R.id.wall_teaser_display).performClick();
		Intent intent = started(w, ActKiosk.class);
		assertEquals("101", intent.getStringExtra("magazine_id"));
		assertEquals("1", intent.getStringExtra("catalogue_id"));
		assertEquals("2", intent.getStringExtra("page_no"));
		assertEquals("Harbour Weekly", intent.getStringExtra("magazine_title"));
		assertTrue(intent.getBooleanExtra("open_new", false));
	}

	@Test
	public void searchListsHitsAndOpensOne() {
		ActWall w = wall();
		// Inserts straight into the search table so "comet" has exactly one known hit, and closes
		// the handle before the activity queries.
		SQLiteDatabase db = Database.open(w);
		db.execSQL("insert into search (id_magazine, page, content) values (?, ?, ?)", new Object[] {"103", "2", "Comet season preview"});
		db.close();
		ArrayList<View> icon = new ArrayList<View>();
		// The search menu item shows as an icon view found by its content description; clicking it
		// expands the SearchView that the next line looks up.
		w.getWindow().getDecorView().findViewsWithText(icon, w.getString(R.string.mnu_search), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		icon.get(0).performClick();
		((SearchView) w.findViewById(R.id.mnu_wall_search)).setQuery("comet", true);
		ListView hits = (ListView) w.findViewById(R.id.wall_search_results);
		assertEquals(View.VISIBLE, hits.getVisibility());
		assertEquals(1, hits.getAdapter().getCount());
		hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
		Intent intent = started(w, ActKiosk.class);
		assertEquals("103", intent.getStringExtra("magazine_id"));
		assertTrue(intent.getBooleanExtra("open_new", false));
	}

	@Test
	public void profileOpensTheAccountList() {
		ActWall w = wall();
		shadowOf(w).clickMenuItem(R.id.mnu_wall_profile);
		ListView account = (ListView) w.findViewById(R.id.wall_account_list);
		assertEquals(View.VISIBLE, account.getVisibility());
		// Item 0 of the account list must be the subscribe label.
		assertEquals(w.getString(R.string.label_account_subscribe), account.getAdapter().getItem(0));
	}

	@Test
	public void layersArrivingAfterTheStateWasSavedStillShow() {
		TestSupport.server();
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// The AsyncTask executor is swapped for a list, so the layer loads are queued but not run
		// while the activity pauses, saves state and stops; the override is cleared afterwards.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		controller = Robolectric.buildActivity(ActWall.class).setup().pause().saveInstanceState(new Bundle()).stop();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// the user has left the wall before its layers come in
		new Thread(() -> held.forEach(Runnable::run)).start();
		ActWall w = controller.get();
		// A non-null getNews() shows the result was taken in while stopped; the news list must
		// then appear after restart and resume with both items.
		TestSupport.await(() -> w.getNews() != null);
		controller.restart().resume();
		assertEquals(2, ((ListView) part(w, R.id.news_frame)).getAdapter().getCount());
	}

	@Test
	public void recreatedWallRebuildsFromTheSavedJson() {
		wall();
		// recreate() builds a new activity instance from the saved Bundle; the assertions run
		// without waiting, so the parts must be rebuilt in the new instance's setup.
		ActWall w = controller.recreate().get();
		assertEquals(3, ((ViewPager) part(w, R.id.teaser_frame)).getAdapter().getCount());
		assertEquals(3, ((GridView) part(w, R.id.service_frame)).getAdapter().getCount());
		assertEquals("Spring sailing", w.getNews().get(0).getName());
		assertEquals(2, ((ListView) part(w, R.id.news_frame)).getAdapter().getCount());
	}
}
