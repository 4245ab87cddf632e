package com.drarano.dsmmedia.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their drag handle (the child view with the drag id)
 * and, in remove mode 1, removed by sliding them sideways. Without listeners it is a plain
 * ListView.
 */
public class DnDListView extends ListView {

	public interface DragListener {
		/** The dragged row moved over another position. */
		void onDrag(int from, int to);
	}

	public interface DropListener {
		/** The row dragged from position from was released at position to. */
		void onDrop(int from, int to);
	}

	public interface RemoveListener {
		/** The row at position which was slid away. */
		void onRemove(int which);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mDragId;
	private int mRemoveMode;

	private final int mTouchSlop;
	private final Rect mRect = new Rect();

	//the row taken at ACTION_DOWN and where the touch began
	private int mDownPos = INVALID_POSITION;
	private float mDownX;
	private float mDownY;
	//a drag runs from mSrcPos and is over mDragPos
	private boolean mDragging;
	private int mSrcPos;
	private int mDragPos;
	private boolean mSliding;
	private View mSlideView;

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragId(int id) {
		mDragId = id;
	}

	public void setRemoveMode(int mode) {
		mRemoveMode = mode;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	private boolean canDrag() {
		return mDragListener != null || mDropListener != null;
	}

	private boolean canSlide() {
		return mRemoveMode == 1 && mRemoveListener != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canDrag() && !canSlide()) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			if (canDrag() && onDragHandle(ev)) {
				mDragging = true;
				mSrcPos = mDragPos = mDownPos;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			//a child (e.g. a check box) took the touch: take it back for a slide
			if (startsSlide(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mDragging) {
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
				dragTo(ev);
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mDragging = false;
				if (action == MotionEvent.ACTION_UP && mDropListener != null) {
					mDropListener.onDrop(mSrcPos, mDragPos);
				}
			}
			return true;
		}
		if (!canSlide()) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_DOWN) {
			down(ev);
		} else if (!mSliding && action == MotionEvent.ACTION_MOVE && startsSlide(ev)) {
			//the list gives up the press (no click, no scroll) once the row slides
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!mSliding) {
			return super.onTouchEvent(ev);
		}
		float dx = ev.getX() - mDownX;
		if (mSlideView != null) {
			mSlideView.setTranslationX(dx);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSliding = false;
			if (mSlideView != null) {
				mSlideView.setTranslationX(0);
				mSlideView = null;
			}
			//a slide over a quarter of the width removes the row
			if (action == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4
					&& mRemoveListener != null) {
				mRemoveListener.onRemove(mDownPos);
			}
		}
		return true;
	}

	private void down(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownPos = pointToPosition((int) mDownX, (int) mDownY);
		mSliding = false;
	}

	/** True when the touch lands on the shown drag handle of a row. */
	private boolean onDragHandle(MotionEvent ev) {
		if (mDownPos == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(mDownPos - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mDragId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		handle.getHitRect(mRect);
		//the handle's rectangle in the row, moved to the list's coordinates
		for (View v = (View) handle.getParent(); v != row && v != null; v = (View) v.getParent()) {
			mRect.offset(v.getLeft(), v.getTop());
		}
		mRect.offset(row.getLeft(), row.getTop());
		return mRect.contains((int) ev.getX(), (int) ev.getY());
	}

	/** A sideways move beyond the touch slop on a row starts a slide (remove mode 1). */
	private boolean startsSlide(MotionEvent ev) {
		if (!canSlide() || mDownPos == INVALID_POSITION) {
			return false;
		}
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (dx > mTouchSlop && dx > dy) {
			mSliding = true;
			mSlideView = getChildAt(mDownPos - getFirstVisiblePosition());
			return true;
		}
		return false;
	}

	private void dragTo(MotionEvent ev) {
		int y = (int) ev.getY();
		//near the top or bottom edge the list scrolls on
		int edge = getHeight() / 8;
		if (y < edge) {
			scrollListBy(-edge / 2);
		} else if (y > getHeight() - edge) {
			scrollListBy(edge / 2);
		}
		int pos = pointToPosition(getWidth() / 2, Math.max(0, Math.min(y, getHeight() - 1)));
		if (pos == INVALID_POSITION) {
			//below the last row
			View last = getChildAt(getChildCount() - 1);
			if (last != null && y >= last.getBottom()) {
				pos = getLastVisiblePosition();
			}
		}
		if (pos != INVALID_POSITION && pos != mDragPos) {
			if (mDragListener != null) {
				mDragListener.onDrag(mDragPos, pos);
			}
			mDragPos = pos;
		}
	}
}
