/*
 * Exercises the kiosk's download paths against the stub server. It covers a cover tap through
 * ActMagazine and back, a download straight from the header card, and a publication the server
 * cannot supply. It also covers the shared search database with search v2 off, and a subscription
 * publication with and without a purchase. assertDownloaded states what a finished download leaves
 * behind, and download presses the button inside a card's download panel.
 */
package com.evnorix.epviewer.kiosk;

import static com.evnorix.epviewer.kiosk.KioskSupport.cell;
import static com.evnorix.epviewer.kiosk.KioskSupport.dialog;
import static com.evnorix.epviewer.kiosk.KioskSupport.kiosk;
import static com.evnorix.epviewer.kiosk.KioskSupport.started;
import static com.evnorix.epviewer.kiosk.KioskSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.evnorix.epviewer.Database;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.TestSupport;
import com.evnorix.epviewer.activity.ActKiosk;
import com.evnorix.epviewer.activity.ActMagazine;
import com.evnorix.epviewer.util.PathUtils;
import com.evnorix.epviewer.widget.DownloadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import stubserver.ContentServer;

/** Downloading publications from ActMagazine and from the header card; the subscription check. */
@RunWith(RobolectricTestRunner.class)
public class KioskDownloadTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * A finished download means several things: PathUtils reports the publication ready, and
	 * summary.xml and the first summary picture are on disk. The search table also holds exactly
	 * four rows for the id, and the stub server has logged a download of that id.
	 */
	private void assertDownloaded(String id) {
		PathUtils pu = new PathUtils(ctx);
		assertTrue(pu.isMagazineReady(id));
		assertTrue(new File(pu.getMagazinePath(id) + "/summary.xml").exists());
		assertTrue(new File(pu.getMagazinePath(id) + "/summary_0.png").exists());
		SQLiteDatabase db = Database.open(ctx);
		Cursor c = db.rawQuery("select count(*) from search where id_magazine = ?", new String[] {id});
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		db.close();
		assertTrue(ContentServer.downloaded().contains(id));
	}

	private static void download(View card) {
		// Looking inside pnl_download first limits the lookup to that panel's download button.
		card.findViewById(R.id.pnl_download).findViewById(R.id.btn_download).performClick();
	}

	@Test
	public void freePublicationDownloadsInActMagazineAndOpens() {
		ActKiosk k = kiosk();
		// Tapping cell 1's cover does not download; it starts ActMagazine for a result with
		// request code 0 and the publication id.
		cell(k, 1).findViewById(R.id.img_cover).performClick();
		ShadowActivity.IntentForResult req = shadowOf(k).getNextStartedActivityForResult();
		assertEquals(0, req.requestCode);
		assertEquals("103", req.intent.getStringExtra("magazine_id"));
		// Robolectric records started activities without launching them, so the test builds
		// ActMagazine itself from the captured intent.
		ActMagazine m = Robolectric.buildActivity(ActMagazine.class, req.intent).setup().get();
		download(m.getWindow().getDecorView());
		// The test expects ActMagazine to finish on its own after the download, with RESULT_OK and
		// the title in its result intent.
		TestSupport.await(m::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		Intent data = shadowOf(m).getResultIntent();
		assertEquals("Orbit Digest", data.getStringExtra("magazine_title"));
		assertDownloaded("103");
		// Handing that result back to the kiosk makes it open the reader on 103.
		shadowOf(k).receiveResult(req.intent, Activity.RESULT_OK, data);
		assertEquals("ScreenSlideActivity:103", started(k, "magazine_id"));
	}

	@Test
	public void freePublicationDownloadsFromTheHeaderCardAndOpens() {
		ActKiosk k = kiosk();
		// The header card downloads without an ActMagazine step: the next activity the kiosk
		// starts is already the reader for 101, and the card then shows its delete button.
		download(cell(k, 0));
		TestSupport.await(() -> shadowOf(k).peekNextStartedActivity() != null);
		assertEquals("ScreenSlideActivity:101", started(k, "magazine_id"));
		assertDownloaded("101");
		assertEquals(View.VISIBLE, cell(k, 0).findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void missingPublicationFailsAndLeavesActMagazineOpen() {
		// This test builds ActMagazine directly instead of going through kiosk(), so it must start
		// the stub server itself.
		TestSupport.server();
		Intent i = new Intent(ctx, ActMagazine.class).putExtra("magazine_id", "999")
				.putExtra("magazine_path", new PathUtils(ctx).getMagazinePath("999"))
				.putExtra("cover_path", new PathUtils(ctx).getMagazinePath("999")).putExtra("title", "none");
		ActMagazine m = Robolectric.buildActivity(ActMagazine.class, i).setup().get();
		download(m.getWindow().getDecorView());
		View btn = m.findViewById(R.id.btn_download);
		// The download button shows again once the download fails; the activity stays open, and
		// 999 never counts as ready.
		TestSupport.await(() -> btn.getVisibility() == View.VISIBLE);
		assertFalse(m.isFinishing());
		assertFalse(new PathUtils(ctx).isMagazineReady("999"));
	}

	@Test
	public void sharedSearchDatabaseIsFetchedWhenSearchV2IsOff() {
		TestSupport.server();
		PathUtils pu = new PathUtils(ctx);
		Intent i = new Intent(ctx, ActMagazine.class).putExtra("magazine_id", "103").putExtra("magazine_path", pu.getMagazinePath("103"))
				.putExtra("cover_path", pu.getMagazinePath("103")).putExtra("title", "T");
		ActMagazine m = Robolectric.buildActivity(ActMagazine.class, i).setup().get();
		Resources r = m.getResources();
		// This Resources subclass reports kSearchV2 as false and passes every other string id
		// through, so only that flag changes.
		Resources off = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.kSearchV2 ? "false" : super.getString(id);
			}
		};
		// The DownloadView is built on a ContextWrapper that returns the resources above, so it
		// reads the flag as off while m still acts as its listener. The view is never attached to
		// a window.
		DownloadView v = new DownloadView(new ContextWrapper(m) {
			@Override
			public Resources getResources() {
				return off;
			}
		});
		v.setMagazineListener(m);
		v.setParameters(i.getExtras());
		v.findViewById(R.id.btn_download).performClick();
		TestSupport.await(m::isFinishing);
		// With search v2 off, the finished download has also left the shared search database file
		// on disk.
		assertTrue(new File(pu.getSearchDb()).exists());
	}

	/**
	 * Saves French as the language in the activity.ActKiosk preferences. commit writes it before
	 * the kiosk starts, and under French the header card holds 102.
	 */
	private void french() {
		ctx.getSharedPreferences("activity.ActKiosk", Context.MODE_PRIVATE).edit().putString("lang", "fr").commit();
	}

	@Test
	public void subscriptionPublicationEndsInTheAccountDialog() {
		french();
		ActKiosk k = kiosk();
		download(cell(k, 0));
		// The title is checked right after the click, before any looper run. No zip for 102 may be
		// written.
		assertEquals(ctx.getString(R.string.label_goto_account), title(dialog()));
		TestSupport.await(() -> dialog().isShowing());
		assertFalse(new File(new PathUtils(ctx).getMagazinePath("102") + "/102.zip").exists());
	}

	@Test
	public void ownedSubscriptionDownloads() {
		// Binds a stub billing service to the billing bind intent before the kiosk starts, so the
		// app's bind reaches this stub. getPurchases lists the subscription SKU under
		// INAPP_PURCHASE_ITEM_LIST, which makes the subscription count as owned.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
					@Override
					public Bundle getPurchases(int api, String pkg, String type, String token) {
						Bundle b = new Bundle();
						ArrayList<String> skus = new ArrayList<String>();
						skus.add(RuntimeEnvironment.getApplication().getString(R.string.kSubscriptionSku));
						b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
						return b;
					}
				});
		french();
		ActKiosk k = kiosk();
		download(cell(k, 0));
		// With the purchase present, the download goes ahead and the reader opens on 102.
		TestSupport.await(() -> shadowOf(k).peekNextStartedActivity() != null);
		assertEquals("ScreenSlideActivity:102", started(k, "magazine_id"));
		assertTrue(ContentServer.downloaded().contains("102"));
	}
}
