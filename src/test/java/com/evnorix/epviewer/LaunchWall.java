/*
 * Boots the app the way the home screen does and dumps what ends up on screen. launch starts the
 * stub server, resolves the package's launch intent to its activity class and builds that activity
 * through its full lifecycle. It then samples the visible texts until they stop changing and
 * prints them. texts and collect walk the decor view tree depth first and turn text views, pagers
 * and pictures into one line each.
 */
package com.evnorix.epviewer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the start (not a test: surefire leaves it out): starts the stub server,
 * launches the launcher activity as the home screen would, lets the loads settle and prints the
 * texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class LaunchWall {

	@Test
	public void launch() throws Exception {
		TestSupport.server();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent names the launcher activity only by class name, so the class is loaded
		// by reflection and checked to be an Activity; any other class throws ClassCastException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		List<String> shown = texts(activity);
		// stable counts how long the sample has stayed unchanged. Each round idles the main looper
		// once, sleeps 250 ms and compares, and any change resets stable to 0. The loop therefore
		// ends only after eight equal comparisons in a row, and a screen that keeps changing keeps
		// it running.
		for (long stable = 0; stable < 2000; ) {
			TestSupport.await(() -> true);
			Thread.sleep(250);
			List<String> now = texts(activity);
			stable = now.equals(shown) ? stable + 250 : 0;
			shown = now;
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		for (String s : shown) {
			System.out.println(s);
		}
	}

	private static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown is false when this view or any ancestor is not visible, so hidden subtrees add
		// nothing.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
			// Pages are printed 1-based: current item 0 of an adapter with 5 pages prints page 1
			// of 5.
			out.add("[pager: page " + (((ViewPager) v).getCurrentItem() + 1) + " of " + ((ViewPager) v).getAdapter().getCount() + "]");
		}
		Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
		if (d != null) {
			// Drawables without an intrinsic size report -1, which gives a line such as [picture
			// -1x-1].
			out.add("[picture " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
