package com.evnorix.epviewer;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;

/*
 *
 * This class allows you to control the database search
 *
 */

public class SearchDB {
	
	/**
	 * Return an ArrayList of NSDictionary containing the result of the query for a specific magazine.
	 * This method store the request result (matched page) in an ArrayList
	 * 
	 * @param dbPath database file path.
	 * @param id_magazine id of the magazine to limit the query.
	 * @param search string used to do the search.
	 * @param push_page whether the returned page numbers are decremented by one.
	 * @return list of the matched page.
	 * @throws SQLException
	 */
	public static ArrayList<NSDictionary> query(String dbPath, String id_magazine, 
											String search, boolean push_page) throws SQLException {
		
        // No localized collators are set up on this external search file before querying.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
		         	SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		return query(db, id_magazine, search, push_page);
	}

	
	/**
	 * Closes db before returning, so the caller must not reuse it. search is an FTS MATCH
	 * expression, so its query syntax applies.
	 */
	public static ArrayList<NSDictionary> query(SQLiteDatabase db, String id_magazine, 
			String search, boolean push_page) throws SQLException {
		
		Cursor cursor;
		// A null id_magazine searches all magazines.
		if (id_magazine != null) {
			cursor = db.rawQuery("select id_magazine, page, snippet(search) from search " +
					"where id_magazine = ? and content match ? " +
					"order by id_magazine, page", new String[] {id_magazine, search});
		} else {
			cursor = db.rawQuery("select id_magazine, page, snippet(search) from search " +
					"where content match ? " +
					"order by id_magazine, page", new String[] {search});
		}
		
		ArrayList<NSDictionary> search_result = new ArrayList<NSDictionary>();
		
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				NSDictionary item = new NSDictionary();
				item.put("id_magazine", cursor.getString(0));
				if (push_page) {
					// page must be numeric, or parseInt throws. Example: "5" becomes "4".
					int page_no = Integer.parseInt(cursor.getString(1));
					page_no--;
					item.put("page", page_no+"");
				} else {
					item.put("page", cursor.getString(1));
				}
				// snippet() returns an excerpt of the matched content.
				item.put("snippet", cursor.getString(2));
				search_result.add(item);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
			db.close();
		}
		return search_result;
	}
}
