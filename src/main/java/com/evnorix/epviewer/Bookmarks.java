/*
 * Holds a static cache of the bookmark rows that matched the last read call, together with the
 * filters that call used. Every change (add, remove, move) writes through Database first and then
 * calls reload, which repeats the read with the saved filters. Positions seen before a change can
 * therefore point to other bookmarks after it. init must run before any method that touches the
 * database, since all of them use the stored context.
 */
package com.evnorix.epviewer;

import android.content.Context;

import java.util.ArrayList;

/*
 *
 * In-memory list of the bookmarks last read, kept in step with the bookmarks table
 *
 */

public class Bookmarks {

	public static class Bookmark {
		public long db_id;
		public String client_id;
		public String catalogue_id;
		public String magazine_id;
		public String page_no;
		public String name;
		public int order;
	}

	private static Context context;
	private static ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	// filters of the last read; every change reads the list again with them
	private static String client_id;
	private static String catalogue_id;
	private static String magazine_id;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	/**
	 * A null filter matches every value (see Database.readBookmarks).
	 */
	public static void read(String client, String catalogue, String magazine) {
		client_id = client;
		catalogue_id = catalogue;
		magazine_id = magazine;
		bookmarks = Database.readBookmarks(context, client, catalogue, magazine);
	}

	private static void reload() {
		read(client_id, catalogue_id, magazine_id);
	}

	public static int size() {
		return bookmarks.size();
	}

	public static Bookmark get(int i) {
		return bookmarks.get(i);
	}

	/**
	 * Matches by db_id rather than by reference, so a Bookmark object from before a reload is
	 * still found; returns -1 when no row matches.
	 */
	public static int indexOf(Bookmark b) {
		for (int i = 0; i < bookmarks.size(); i++) {
			if (bookmarks.get(i).db_id == b.db_id) {
				return i;
			}
		}
		return -1;
	}

	public static void add(Bookmark b) {
		Database.insertBookmark(context, b);
		reload();
	}

	public static void remove(int i) {
		Database.deleteBookmark(context, bookmarks.get(i));
		reload();
	}

	public static void remove(String client, String catalogue, String magazine) {
		Database.deleteBookmarks(context, client, catalogue, magazine);
		reload();
	}

	/**
	 * Moves the bookmark at position from to position to, within its magazine's order.
	 */
	public static void move(int from, int to) {
		// The target is passed as the order value of the bookmark now at position to, not as a
		// list index.
		Database.moveBookmark(context, bookmarks.get(from), bookmarks.get(to).order);
		reload();
	}
}
