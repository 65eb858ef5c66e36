/*
 * Helpers shared by the kiosk tests. kiosk starts the stub server and an ActKiosk and waits for
 * its grid adapter. cell lays the grid out so it can return a bound item view, and pick drives the
 * header popups. ready fakes a downloaded publication, and dialog, title and started read back
 * what the activity showed or launched.
 */
package com.evnorix.epviewer.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.evnorix.epviewer.R;
import com.evnorix.epviewer.TestSupport;
import com.evnorix.epviewer.activity.ActKiosk;
import com.evnorix.epviewer.util.PathUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** Drives ActKiosk for the kiosk tests: start, grid cells, header popups, dialogs. */
final class KioskSupport {

	private KioskSupport() { }

	static ActKiosk kiosk(Intent intent) {
		TestSupport.server();
		final ActKiosk k = Robolectric.buildActivity(ActKiosk.class, intent).setup().get();
		// kiosk returns only after the grid has an adapter, so callers can count cells right away.
		TestSupport.await(() -> grid(k).getAdapter() != null);
		return k;
	}

	static ActKiosk kiosk() {
		return kiosk(new Intent(RuntimeEnvironment.getApplication(), ActKiosk.class));
	}

	static RecyclerView grid(ActKiosk k) {
		return (RecyclerView) k.findViewById(R.id.grid_kiosk);
	}

	static int count(ActKiosk k) {
		return grid(k).getAdapter().getItemCount();
	}

	/** The bound view at an adapter position (0 is the header card). */
	static View cell(ActKiosk k, int pos) {
		RecyclerView rv = grid(k);
		// RecyclerView binds view holders only during layout, so the grid is measured and laid out
		// at 1080 by 4000 px first. A position outside this area has no holder, and the call then
		// throws NullPointerException.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 4000);
		return rv.findViewHolderForAdapterPosition(pos).itemView;
	}

	/** Opens a header filter popup and picks the entry with that title. */
	static void pick(ActKiosk k, int button, String title) {
		cell(k, 0).findViewById(button).performClick();
		// The popup opened by the click is the latest one. The matching item is handed to the
		// activity's onMenuItemClick directly, as a menu tap would do.
		Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getTitle().toString().equals(title)) {
				k.onMenuItemClick(m.getItem(i));
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Puts a PDF where PathUtils looks, so the publication counts as downloaded. */
	static File ready(String id) throws Exception {
		// The file is created empty, since only its presence at getMagazineFilename matters.
		// createNewFile leaves an existing file as it is.
		File pdf = new File(new PathUtils(RuntimeEnvironment.getApplication()).getMagazineFilename(id));
		pdf.getParentFile().mkdirs();
		pdf.createNewFile();
		return pdf;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	static String started(android.app.Activity a, String extra) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each call gives the next intent
		// or null. The package part is dropped, so class a.b.ActMagazine with extra 103 gives
		// ActMagazine:103.
		return i == null ? null : i.getComponent().getClassName().replaceAll(".*\\.", "") + ":" + i.getStringExtra(extra);
	}
}
