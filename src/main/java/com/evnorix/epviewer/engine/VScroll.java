/*
 * Only the (Context, AttributeSet) constructor exists, so this view is made by layout inflation
 * rather than in code.
 */
package com.evnorix.epviewer.engine;

import android.content.Context;
import android.util.AttributeSet;

import com.evnorix.epviewer.widget.VerticalScrollview;

/**
 * The root of R.layout.widget_slide_up: the slide-up scroll view under the name the engine uses.
 */
public class VScroll extends VerticalScrollview {

	public VScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
