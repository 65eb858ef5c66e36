/*
 * Built only in code. It reuses ViewPager's horizontal logic unchanged and hides the change of
 * axis in two places: the page transformer, and swapXY, which every touch passes through while the
 * pager is enabled.
 */
package com.evnorix.epviewer.engine;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pages the screens of one multiscroll section vertically: each page is moved from its horizontal
 * slot to a vertical one, and touches reach the pager with x and y swapped. It stops paging while
 * disabled.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		super(context);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// At position 1 a page sits one width to the right; shifting it back by one width
				// and down by one height puts it directly below the current page.
				page.setTranslationX(-position * page.getWidth());
				page.setTranslationY(position * page.getHeight());
			}
		});
	}

	/** Rebuilds the pages, which the adapter reports as gone. */
	public void dataSetChanged() {
		getAdapter().notifyDataSetChanged();
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float w = getWidth();
		float h = getHeight();
		// Scales as well as swaps, so the point keeps its fraction of the view. On a 400x800 view,
		// y 400 becomes x 200 and x 100 becomes y 200.
		ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The children get the event as it came.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onTouchEvent(swapXY(ev));
	}
}
