/*
 * Builds paths under the app's external files directory, in a folder named by the kClient string
 * resource. They cover magazine PDFs, catalogue entries, the kiosk and summaries plists, and the
 * search database. isMagazineReady is the one method that checks whether a file exists.
 */
package com.evnorix.epviewer.util;

import android.content.Context;

import com.evnorix.epviewer.R;

import java.io.File;

public class PathUtils {
	private Context context;

	public PathUtils(Context c){
		this.context = c;
	}

	/**
	 * True once the PDF exists at the path from getMagazineFilename.
	 */
	public boolean isMagazineReady(String magazineId) {
		String filepath = getMagazineFilename(magazineId);

		File f = new File(filepath);
		return f.exists();
	}

	public String getMagazineFilename(String magazineId){
		// Example: id 42 gives <external files>/<client>/magazines/42/42.pdf.
		return getMagazinePath(magazineId) + '/' + magazineId + ".pdf";
	}

	public String getMagazinePath(String magazineId) {
		return getMagazinePath(magazineId, null);
	}
	
	/**
	 * type selects a subdirectory of external files as getExternalFilesDir does, and null means
	 * its root; a null id is rejected before any path is built.
	 */
	public String getMagazinePath(String magazineId, String type) {		
		if (magazineId == null) {
			throw new IllegalArgumentException("Invalid magazine name");
		}
		return context.getExternalFilesDir(type).getAbsoluteFile() + "/" + context.getString(R.string.kClient)+ "/magazines/" + magazineId;
	}
	
	public String getCatalogPath(String issueId){
		if (issueId == null) {
			throw new IllegalArgumentException("Invalid catalog name");
		}
		return context.getExternalFilesDir(null).getAbsoluteFile() + "/" + context.getString(R.string.kClient) + "/catalogue/" + issueId;
	}
	
	public String getKioskPath(){
		return context.getExternalFilesDir(null).getAbsoluteFile() + "/" + context.getString(R.string.kClient);
	}
	
	public String getKioskFilename(){
		return getKioskPath() + "/kiosk.plist";
	}
	
	/**
	 * Summaries share the kiosk folder, so both plists sit side by side.
	 */
	public String getSummariesPath(){
		return getKioskPath();
	}
	
	public String getSummariesFilename(){
		return getSummariesPath() + "/summaries.plist";
	}
	
	/**
	 * Same folder as getKioskPath, so the search zip and database sit beside the plists.
	 */
	public String getSearchPath(){
		return context.getExternalFilesDir(null).getAbsoluteFile() + "/" + context.getString(R.string.kClient);
	}
	
	public String getSearchZip(){
		return getSearchPath() + "/search.db.zip";
	}
	
	/**
	 * Path of the database file, next to the .zip that getSearchZip names.
	 */
	public String getSearchDb(){
		return getSearchPath() + "/search.db";
	}
}
