// Stand-in for the devsmart HorizontalListView: an AdapterView laying the adapter's views in a scrollable row.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayDeque;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int first, dx;	// first position shown and the pixels it is scrolled out to the left
	private final ArrayDeque<View> recycled = new ArrayDeque<View>();
	private final GestureDetector gestures;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only drags and taps are handled, so there is no fling momentum and no long-press, both
		// of which devsmart's view drives from its gesture listener.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				dx += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View v = getChildAt(i);
					if (e.getX() >= v.getLeft() && e.getX() < v.getRight()) {
						return performItemClick(v, first + i, adapter.getItemId(first + i));
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		recycled.clear();
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the row so that position comes first. */
	@Override
	public void setSelection(int position) {
		// devsmart's own setSelection does nothing; setAdapter here relies on this one to bring
		// the row back to the first item.
		first = position;
		dx = 0;
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return gestures.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}

	private View obtain(int position) {
		View v = adapter.getView(position, recycled.poll(), this);
		LayoutParams lp = v.getLayoutParams();
		addViewInLayout(v, -1, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		return v;
	}

	private void recycle(View v) {
		removeViewInLayout(v);
		recycled.add(v);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		while (getChildCount() > 0) recycle(getChildAt(0));
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) return;
		first = Math.max(0, Math.min(first, count - 1));
		while (dx < 0 && first > 0) {
			View v = obtain(--first);
			dx += v.getMeasuredWidth();
			recycle(v);
		}
		dx = Math.max(dx, 0);
		for (int x = -dx, i = first; i < count && x < getWidth(); i++) {
			View v = obtain(i);
			int w = v.getMeasuredWidth();
			if (x + w <= 0 && i < count - 1) {
				// wholly scrolled out: the next one comes first
				recycle(v);
				first++;
				dx -= w;
			} else {
				v.layout(x, 0, x + w, v.getMeasuredHeight());
			}
			x += w;
		}
	}
}
