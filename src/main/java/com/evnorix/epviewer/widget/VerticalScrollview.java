/*
 * A ScrollView with no added behaviour. Only the layout-inflation constructor is declared, and
 * VScroll builds on it.
 */
package com.evnorix.epviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroll view that holds a slide-up (R.layout.widget_slide_up, whose root is a
 * VScroll, the same view under the name the engine uses).
 */
public class VerticalScrollview extends ScrollView {

	public VerticalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
