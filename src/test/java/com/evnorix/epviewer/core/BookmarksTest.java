/*
 * Checks the Bookmarks store against its database. Order numbers stay 1 to n through adds, moves
 * and removes, and they survive a re-read. A null catalogue is stored as an empty string and
 * matches both filter forms. The web service URL carries the client query. setUp reads client
 * demo's bookmarks for magazine 101 and adds four bookmarks named a to d on page 1.
 */
package com.evnorix.epviewer.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evnorix.epviewer.AppEpViewer;
import com.evnorix.epviewer.Bookmarks;
import com.evnorix.epviewer.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Bookmarks.init(ctx);
		Bookmarks.read("demo", null, "101");
		// The first assertion of each test expects exactly these four entries, numbered 1 to 4 in
		// the order they were added.
		for (String name : new String[] {"a", "b", "c", "d"}) {
			Bookmarks.Bookmark b = new Bookmarks.Bookmark();
			b.client_id = "demo";
			b.magazine_id = "101";
			b.page_no = "1";
			b.name = name;
			Bookmarks.add(b);
		}
	}

	/**
	 * Concatenates each entry's name and order, so entries a to d with orders 1 to 4 read
	 * a1b2c3d4.
	 */
	private static String names() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Bookmarks.size(); i++) {
			sb.append(Bookmarks.get(i).name).append(Bookmarks.get(i).order);
		}
		return sb.toString();
	}

	@Test
	public void addMoveRemoveKeepOrderContiguous() {
		assertEquals("a1b2c3d4", names());
		// move takes the entry at the first index and reinserts it at the second: a leaves index 0
		// and lands at index 2, giving b c a d, and the orders are renumbered 1 to 4.
		Bookmarks.move(0, 2);
		assertEquals("b1c2a3d4", names());
		// d moves from index 3 up to index 1 and shifts c and a down, giving b d c a.
		Bookmarks.move(3, 1);
		assertEquals("b1d2c3a4", names());
		// Removing d at index 1 closes the gap, so the orders stay contiguous as 1 to 3.
		Bookmarks.remove(1);
		assertEquals("b1c2a3", names());
		// the table holds the same order after a fresh read, as after a restart
		Bookmarks.read("demo", null, "101");
		assertEquals("b1c2a3", names());
		assertEquals(1, Bookmarks.indexOf(Bookmarks.get(1)));
	}

	@Test
	public void nullCatalogueIsStoredAsEmptyAndMatchesEveryFilterForm() {
		// The bookmarks were added with no catalogue_id, yet they read back with an empty string.
		// Filtering by an empty catalogue finds all four, and filtering by catalogue 7 finds none.
		assertEquals("", Bookmarks.get(0).catalogue_id);
		assertEquals(4, Database.readBookmarks(ctx, "demo", "", "101").size());
		assertEquals(0, Database.readBookmarks(ctx, "demo", "7", "101").size());
		// Reading with a null catalogue and a null magazine still returns the four bookmarks.
		Bookmarks.read("demo", null, null);
		assertEquals(4, Bookmarks.size());
		Bookmarks.remove("demo", null, "101");
		assertEquals(0, Bookmarks.size());
	}

	@Test
	public void webServiceUrlCarriesTheClientQuery() {
		// The one-argument form returns the configured root with the client query; the
		// two-argument form appends the same query to the given base R.
		assertEquals("http://localhost:8642/api?client=demo", AppEpViewer.getWebServiceURL(ctx));
		assertEquals("R?client=demo", AppEpViewer.getWebServiceURL("R", ctx));
	}
}
