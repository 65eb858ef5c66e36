/*
 * Decodes each downloaded image file and shows it, scaled to 75 dips tall, in the ImageView its
 * spec still holds; errors and exceptions are ignored.
 */
package com.evnorix.epviewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ImageDownloadTask extends eu.alnerio.android.os.compat.ImageDownloadTask {

	@Override
	public void onError(int responseCode, String message) { }

	@Override
	public void onException(Exception exception) { }

	@Override
	public void onSuccess(ImageSpec... specs) {
		for (ImageSpec spec : specs) {
			// Views held only weakly may be gone, so those specs are skipped.
			if (spec.imageViewRef == null) {
				continue;
			}
			
			ImageView img = spec.imageViewRef.get();
			if (img == null) {
				continue;
			}
			
			Bitmap b = BitmapFactory.decodeFile(spec.file.getPath());
			
			// A failed decode ends the whole loop, leaving later specs unset.
			if (b==null){
				return;
			}
			
			img.setImageBitmap(BitmapUtils.fitToVerticalDips(75, b, img.getContext().getResources()));
		}
	}
}
