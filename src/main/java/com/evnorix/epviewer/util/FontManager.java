/*
 * Caches typefaces by name in one static weak-keyed map, loading them either from bundled font
 * assets or from .ttf files in a given directory. Both loaders share the map, so an asset family
 * and a file font with the same name return whichever was loaded first.
 */
package com.evnorix.epviewer.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.WeakHashMap;

public class FontManager {
	public static final String ICO_MOON_FONT = "icomoon";
	private static final String FONT_SUFFIX = ".ttf";
	private static final String FONT_FOLDER = "fonts/";
	private static WeakHashMap<String, Typeface> fonts = new WeakHashMap<String, Typeface>();
	
	public static Typeface getFont(Context context, String family) {
		Typeface tf = null;
		
		if (fonts.containsKey(family)) {
			tf = fonts.get(family);
		} else {
			// Uses the same fonts/<family>.ttf path that getPath builds.
			tf = Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + family + FONT_SUFFIX);
			fonts.put(family, tf);
		}
		
		return tf;
	}
	
	public static String getPath(String family) {
		return FONT_FOLDER + family + FONT_SUFFIX;
	}

	public static Typeface getFont(String filesPath, String name) {
		
		// A name mapped to null is dropped so the file is tried again.
		if ((fonts.containsKey(name)) && (fonts.get(name)==null)) {
			fonts.remove(name);
		}

		if (fonts.containsKey(name)) {
			return fonts.get(name);
		}
		File f = new File(filesPath, name + FONT_SUFFIX);
		
		// A missing file returns null and caches nothing.
		if (!f.exists()) {
			return null;
		}
		Typeface tf = Typeface.createFromFile(f);
		fonts.put(name, tf);
		return tf;
	}
}
