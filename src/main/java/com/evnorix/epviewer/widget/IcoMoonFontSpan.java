/*
 * A span that sets the paint's typeface to the icomoon font, fetched from FontManager once per
 * span. It applies the font for measuring as well as drawing, so glyph widths match what is drawn.
 */
package com.evnorix.epviewer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.evnorix.epviewer.util.FontManager;

/*
 * Draws its text in the icomoon icon font.
 */

public class IcoMoonFontSpan extends MetricAffectingSpan {

	private final Typeface typeface;

	public IcoMoonFontSpan(Context context) {
		typeface = FontManager.getFont(context, FontManager.ICO_MOON_FONT);
	}

	/**
	 * The text with this span over all of it.
	 */
	public SpannableString span(String text) {
		SpannableString s = new SpannableString(text);
		// With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at either end is not covered by the
		// span.
		s.setSpan(this, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
