package com.evnorix.epviewer.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.evnorix.epviewer.R;
import com.evnorix.epviewer.TestSupport;
import com.evnorix.epviewer.activity.ActMagazine;
import com.evnorix.epviewer.engine.ScreenSlideActivity;
import com.evnorix.epviewer.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** Downloads publication id through ActMagazine (zip, summary, unzip, search import) unless it is there. */
	static String download(String id) {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		String path = new PathUtils(app).getMagazinePath(id);
		if (!new File(path, id + ".pdf").exists()) {
			Intent i = new Intent(app, ActMagazine.class).putExtra("magazine_id", id).putExtra("magazine_path", path)
					.putExtra("cover_path", path).putExtra("title", "T");
			ActMagazine m = Robolectric.buildActivity(ActMagazine.class, i).setup().get();
			m.findViewById(R.id.btn_download).performClick();
			TestSupport.await(m::isFinishing);
		}
		return path;
	}

	static ActivityController<ScreenSlideActivity> open(String id, String multiscroll, String doublePage, String perPage, String gotoPage) {
		Context app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(app, ScreenSlideActivity.class).putExtra("magazine_id", id).putExtra("magazine_path", download(id))
				.putExtra("magazine_title", "T").putExtra("catalogue_id", "1").putExtra("multiscroll", multiscroll)
				.putExtra("double_page", doublePage).putExtra("page_per_page", perPage).putExtra("goto_page", gotoPage);
		ActivityController<ScreenSlideActivity> c = Robolectric.buildActivity(ScreenSlideActivity.class, i).setup();
		TestSupport.await(() -> c.get().getCurrentFragment() != null || c.get().getCurrentVerticalFragment() != null);
		return c;
	}

	@Test
	public void portraitShowsOnePagePerScreen() {
		ScreenSlideActivity a = open("101", "0", "0", "0", "-1").get();
		ViewPager p = a.getHorizontalViewPager();
		assertEquals(4, p.getAdapter().getCount());
		p.setCurrentItem(2);
		TestSupport.await(() -> a.getCurrentFragment().getPdfPageNumber() == 2);
	}
}
