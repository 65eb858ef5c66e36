/*
 * Stores per-magazine bookmarks in a local SQLite database and defines a full-text search table
 * alongside them. Each static method builds its own helper and connection, does its work and
 * closes the connection before returning, so no connection is shared between calls. Bookmarks are
 * grouped by client, catalogue and magazine, and within a group sort_order counts up from 1.
 * Insert, delete and move shift neighbouring rows so that this sequence has no gaps. The write
 * methods store and match a null catalogue id as an empty string.
 */
package com.evnorix.epviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/*
 *
 * This class manage the application local Data Base, used for bookmarks and search
 *
 */

public class Database {

	/**
	 * Holds no state; every operation is a static method that takes a Context.
	 */
	public Database() { };
	
	// needed during onCreate / onUpgrade (see constants) 
	private static class DBOpenHelper extends SQLiteOpenHelper {
	
		// database name
		private static final String DATABASE_NAME = "mipade.db";
		// database version
		private static final int DATABASE_VERSION = 1;
		
		// command for table bookmarks create
		private static final String BOOKMARKS_CREATE = 
				"CREATE TABLE bookmarks (sort_order INTEGER, client_id TEXT," +
					        			"catalogue_id TEXT, magazine_id TEXT, " +
			                			"page_no TEXT, name TEXT)";
		
		// command for table search create
		private static final String INDEX_CREATE = 
				"CREATE VIRTUAL TABLE search USING fts3" + 
			                 		"(id_magazine, page, content)";

		// Creator
		DBOpenHelper(Context context) {	
			// Passing a null cursor factory gives the default cursors; the version number decides
			// whether onUpgrade runs when an older database file already exists.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);	
		}
		
		//required by super
		@Override	
		public void onCreate(SQLiteDatabase db) { 	
			// Runs only when the database file is first created, making both the bookmarks table
			// and the fts3 virtual table used for full-text matching on content.
			db.execSQL(BOOKMARKS_CREATE);	
			db.execSQL(INDEX_CREATE);
		}

		//required by super
		@Override	
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
			// Any version change drops both tables and rebuilds them through onCreate, so stored
			// bookmarks and indexed search text are discarded rather than migrated.
			db.execSQL("DROP TABLE IF EXISTS bookmarks");	
			db.execSQL("DROP TABLE IF EXISTS search");	
			onCreate(db);	
		}
	}
	

	// Database instance
	public static SQLiteDatabase open(Context context){
		// Returns an open writable connection, and the caller must close it.
		return new DBOpenHelper(context).getWritableDatabase();
	}
	

	/**
	 * Returns the bookmarks that match whichever of the three ids are non-null, sorted by group
	 * and then by sort_order; passing all nulls returns every bookmark.
	 */
	public static ArrayList<Bookmarks.Bookmark> readBookmarks(Context context,
	                                                String client_id,
	                                                String catalogue_id, // may be null
	                                                String magazine_id)
	{
		DBOpenHelper dboh = new DBOpenHelper(context);
		SQLiteDatabase db = dboh.getReadableDatabase();
		// only the non-null filters are bound as arguments
		ArrayList<String> args = new ArrayList<String>();
		if (client_id != null) args.add(client_id);
		if (catalogue_id != null) args.add(catalogue_id);
		if (magazine_id != null) args.add(magazine_id);
		// "where 1 = 1" lets each optional filter be added with "and", and the arguments follow
		// the order of the clauses. For example, client "c", catalogue null and magazine "m" give
		// "and client_id = ? and magazine_id = ?" with arguments [c, m]. The oid column is
		// SQLite's rowid and becomes db_id.
		Cursor cursor = db.rawQuery("select oid, client_id, catalogue_id, magazine_id, page_no, name, sort_order " +
		                            	"from bookmarks where 1 = 1 " +
		                            	(client_id != null ? "and client_id = ? " : "") +
		                            	(catalogue_id != null ? "and catalogue_id = ? " : "") +
		                            	(magazine_id != null ? "and magazine_id = ? " : "") +
		                            "order by client_id, catalogue_id, magazine_id, sort_order",
		                            args.toArray(new String[args.size()]));

		ArrayList<Bookmarks.Bookmark> bookmarks = new ArrayList<Bookmarks.Bookmark>();

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Bookmarks.Bookmark bookmark = new Bookmarks.Bookmark();
			// Column indexes follow the order of the select list, so any change to the query's
			// columns needs matching changes here.
			bookmark.db_id = cursor.getLong(0);
			bookmark.client_id = cursor.getString(1);
			bookmark.catalogue_id = cursor.getString(2);
			bookmark.magazine_id = cursor.getString(3);
			bookmark.page_no = cursor.getString(4);
			bookmark.name = cursor.getString(5);
			bookmark.order = cursor.getInt(6);
			bookmarks.add(bookmark);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return bookmarks;
	}


	/**
	 * Adds a bookmark at the end of its group and writes the new row id back into bookmark.db_id;
	 * the bookmark's order field is left unchanged.
	 */
	public static long insertBookmark(Context context, Bookmarks.Bookmark bookmark) {

		DBOpenHelper dboh = new DBOpenHelper(context);
		SQLiteDatabase db = dboh.getWritableDatabase();

		// Counts the rows already in the same group, using "" for a null catalogue so it matches
		// the way the value is stored below.
		Cursor cursor = db.rawQuery("select count(*) from bookmarks where client_id = ? and catalogue_id = ? and magazine_id = ?",
		                            new String[] {bookmark.client_id, (bookmark.catalogue_id == null ? "" : bookmark.catalogue_id), bookmark.magazine_id});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();

		ContentValues values = new ContentValues();
		// The new bookmark goes last: with 3 bookmarks already in the group it gets sort_order 4.
		values.put("sort_order", count+1);
		values.put("client_id", bookmark.client_id);
		values.put("catalogue_id", (bookmark.catalogue_id == null ? "" : bookmark.catalogue_id));
		values.put("magazine_id", bookmark.magazine_id);
		values.put("page_no", bookmark.page_no);
		values.put("name", bookmark.name);

		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is both
		// returned and stored as db_id.
		long db_id = db.insert("bookmarks", null, values);

		db.close();

		bookmark.db_id = db_id;

		return db_id;
	}


	/**
	 * Removes one bookmark by row id and closes the gap it leaves in its group's sort_order.
	 */
	public static int deleteBookmark(Context context, Bookmarks.Bookmark bookmark) {

		DBOpenHelper dboh = new DBOpenHelper(context);
		SQLiteDatabase db = dboh.getWritableDatabase();

		// Runs before the delete, and the strict ">" leaves the deleted row itself untouched.
		// Deleting order 2 from a group of 4 moves 3 and 4 down to 2 and 3. This relies on
		// bookmark.order matching the stored value.
		db.execSQL("update bookmarks set sort_order = sort_order - 1 where sort_order > ? and client_id = ? and catalogue_id = ? and magazine_id = ?",
		           new String[] {String.valueOf(bookmark.order), bookmark.client_id, (bookmark.catalogue_id == null ? "" : bookmark.catalogue_id), bookmark.magazine_id});

		// Returns the number of deleted rows, which is 0 when no row has that id.
		int num_rows = db.delete("bookmarks", "oid = ?", new String[] {String.valueOf(bookmark.db_id)});

		db.close();
		return num_rows;
	}


	/**
	 * Deletes every bookmark of one group. Unlike readBookmarks, a null catalogue here matches
	 * stored empty strings instead of dropping the filter.
	 */
	public static int deleteBookmarks(Context context,
	                                  String client_id,
	                                  String catalogue_id,
	                                  String magazine_id) {

		DBOpenHelper dboh = new DBOpenHelper(context);
		SQLiteDatabase db = dboh.getWritableDatabase();
		int num_rows = db.delete("bookmarks", "client_id = ? and catalogue_id = ? and magazine_id = ?",
		                         new String[] {client_id, (catalogue_id == null ? "" : catalogue_id), magazine_id});
		db.close();
		return num_rows;
	}


	/**
	 * Moves a bookmark to newOrder inside its group: the rows between the old and new positions
	 * shift one step, then the moved row gets newOrder. Returns -1 without touching the database
	 * when the position is unchanged, otherwise the number of rows updated for the moved bookmark.
	 */
	public static int moveBookmark(Context context, Bookmarks.Bookmark bookmark, int newOrder) {

		if (bookmark.order == newOrder) return -1;

		DBOpenHelper dboh = new DBOpenHelper(context);
		SQLiteDatabase db = dboh.getWritableDatabase();

		// Moving later, for example from 2 to 5: rows 3..5 become 2..4, which frees slot 5.
		if (bookmark.order < newOrder) {
			db.execSQL("update bookmarks set sort_order = sort_order - 1 " +
					"where sort_order >= ? and sort_order <= ? and client_id = ? and catalogue_id = ? and magazine_id = ? ",
					new String[] {String.valueOf(bookmark.order+1), String.valueOf(newOrder),
							bookmark.client_id, (bookmark.catalogue_id == null ? "" : bookmark.catalogue_id), bookmark.magazine_id});
		} else {
			// Moving earlier, for example from 5 to 2: rows 2..4 become 3..5, which frees slot 2.
			db.execSQL("update bookmarks set sort_order = sort_order + 1 " +
					"where sort_order >= ? and sort_order <= ? and client_id = ? and catalogue_id = ? and magazine_id = ?",
					new String[] {String.valueOf(newOrder), String.valueOf(bookmark.order-1),
							bookmark.client_id, (bookmark.catalogue_id == null ? "" : bookmark.catalogue_id), bookmark.magazine_id});
		}

		ContentValues values = new ContentValues();
		values.put("sort_order", newOrder);
		// Matched by row id, so it runs after the shift and overwrites whatever sort_order the
		// moved row had.
		int num_rows = db.update("bookmarks", values, "oid = ?", new String[] {String.valueOf(bookmark.db_id)});

		db.close();
		return num_rows;
	}


	/**
	 * Changes only the name column of the row with that id, and returns 0 when no row matches.
	 */
	public static int renameBookmark(Context context, long db_id, String name) {

		DBOpenHelper dboh = new DBOpenHelper(context);
		SQLiteDatabase db = dboh.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name", name);
		int num_rows = db.update("bookmarks", values, "oid = ?", new String[] {String.valueOf(db_id)});
		db.close();
		return num_rows;
	}

}
