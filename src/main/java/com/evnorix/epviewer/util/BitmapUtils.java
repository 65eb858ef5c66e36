/*
 * Converts between dips and pixels and scales bitmaps so that one side matches a dip length while
 * the aspect ratio is kept. The file-based fit methods decode with density scaling off, then hand
 * the bitmap to the overload that resizes it. That overload recycles the source whenever a new
 * bitmap is made, so callers must use only the returned bitmap afterwards.
 */
package com.evnorix.epviewer.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;

public class BitmapUtils {
	private static final String TAG = BitmapUtils.class.getName();

	/**
	 * Multiplies dips by a factor chosen from the screen size bucket: 0.75 small, 1.0 normal, 1.5
	 * large, 2.0 xlarge, and unchanged for an undefined size. For example, 100 dips on a large
	 * screen gives 150.
	 */
	public static float fitScreen(float dips, Resources res){
		if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == //SMALL 			
                Configuration.SCREENLAYOUT_SIZE_SMALL) {
			dips *= 0.75;
		} else if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == //NORMAL
				Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			dips *= 1.0;
		} else if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == //LARGE TABLET
				Configuration.SCREENLAYOUT_SIZE_LARGE) {
			dips *= 1.5;
		} else if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == //XLARGE TABLET
				Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			dips *= 2.0;
		}
		
		return dips;
	}
	
	public static Bitmap fitToHorizontalDips(float dips, String filePath, Resources res) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled off the file decodes at its own pixel size, so scaling starts from its
		// real dimensions.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		return fitToHorizontalDips(dips, bitmap, res);
	}
	
	public static Bitmap fitToHorizontalDips(float dips, Bitmap bitmap, Resources res) {
		// Example: 100 dips at density 2.0 gives 200 px, and a 400x300 bitmap scales by 0.5 to
		// 200x150; the height is truncated, not rounded.
		int px = Math.round(dips * res.getDisplayMetrics().density);
		try{
			// a null bitmap ends up in the catch below
			float scale = (float)px / (float)bitmap.getWidth();
			int newHeight = (int) (bitmap.getHeight() * scale);
			Bitmap sizedBitmap = Bitmap.createScaledBitmap(bitmap, px, newHeight, true);
			// createScaledBitmap returns the source itself when the size is unchanged, so
			// recycling is done only for a new bitmap.
			if (sizedBitmap != bitmap){
				bitmap.recycle();
				bitmap = sizedBitmap;
			}
			return bitmap;
		}catch(Exception e){
			return null;
		}
	}
	
	public static Bitmap fitToVerticalDips(float dips, String filePath, Resources res) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		// The bitmap overload below has no null guard, so a failed decode must stop here.
		if (bitmap == null) {
			return null;
		}
		return fitToVerticalDips(dips, bitmap, res);
	}

	public static Bitmap fitToVerticalDips(float dips, Bitmap bitmap, Resources res) {
		// Example: 75 dips at density 1.5 rounds 112.5 up to 113 px high, and the width follows
		// the same ratio.
		int px = Math.round(dips * res.getDisplayMetrics().density);
		float scale = (float)px / (float)bitmap.getHeight();

		int newWidth = (int)(bitmap.getWidth() * scale);
		Bitmap sizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, px, true);
		if (sizedBitmap != bitmap){
			bitmap.recycle();
			bitmap = sizedBitmap;
		}
		return bitmap;
	}

	public static int dpToPx(int dp, Resources res){
		// The scale is densityDpi over 160, so at 320 dpi 10 dp becomes 20 px.
		return Math.round((float)dp * ((float)res.getDisplayMetrics().densityDpi /  (float)DisplayMetrics.DENSITY_DEFAULT));
	}
	
	public static int pxToDp(int px, Resources res) {
		// Inverse of dpToPx: at 240 dpi, 30 px becomes 20 dp.
		return Math.round((float)px / ((float)res.getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Returns {top, left}: the Y translation from the image matrix comes first, then X.
	 */
	public static int[] getBitmapOffset(ImageView img, Boolean includeLayout) {
		int[] offset = new int[2];
		float[] values = new float[9];
		
		Matrix m = img.getImageMatrix();
		m.getValues(values);
		
		offset[0] = (int) values[ Matrix.MTRANS_Y];
		offset[1] = (int) values[ Matrix.MTRANS_X];
		
		// Adds padding and margins; the cast requires the view's layout params to be
		// MarginLayoutParams.
		if (includeLayout) {
			MarginLayoutParams marginParams =
					(MarginLayoutParams) img.getLayoutParams();
			int paddingTop = img.getPaddingTop();
			int paddingLeft = img.getPaddingLeft();
			
			offset[0] += paddingTop + marginParams.topMargin;
			offset[1] += paddingLeft + marginParams.leftMargin; 
		}
		return offset;
	}
}
