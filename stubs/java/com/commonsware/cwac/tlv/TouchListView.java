// Stand-in for the CWAC TouchListView: a ListView whose rows are dragged by their grabber (R.id.tlv_grabber)
// to a new place, or removed by dragging them right past half the list's width.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evnorix.epviewer.R;

public class TouchListView extends ListView {
	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragFrom = INVALID_POSITION;
	private float downX;

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	/**
	 * Unlike the CWAC view, this stub draws no floating copy of the row while dragging and takes
	 * the grabber id as fixed rather than from layout attributes.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			View row = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
			View grabber = row == null ? null : row.findViewById(R.id.tlv_grabber);
			if (grabber != null && grabber.getVisibility() == VISIBLE) {
				Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
				offsetDescendantRectToMyCoords(grabber, r);
				if (r.contains(x, y)) {
					dragFrom = pos;
					downX = ev.getX();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) return super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (action == MotionEvent.ACTION_CANCEL) return true;
			if (removeListener != null && ev.getX() - downX > getWidth() / 2) {
				removeListener.remove(from);
			} else if (dropListener != null) {
				int to = pointToPosition(getWidth() / 2, (int) ev.getY());
				if (to == INVALID_POSITION) to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				if (to != from) dropListener.drop(from, to);
			}
		}
		return true;
	}
}
