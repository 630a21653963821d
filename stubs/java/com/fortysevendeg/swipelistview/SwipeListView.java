package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

/**
 * Stands in for 47deg's SwipeListView (swipelistview is served by no registry here): a ListView
 * whose rows hold a back view (R.id.swipe_back) under a front view (R.id.swipe_front). Swiping a
 * row's front view to the left opens it, leaving the left offset of the front in view and the back
 * view's end uncovered; one row is open at a time. Swipe mode 0 turns swiping off.
 */
public class SwipeListView extends ListView {
    /**
     * Only onChangeSwipeMode, onStartOpen, onMove, onOpened, onStartClose and onClosed are ever
     * called here, while the library also reports front-view clicks, dismissals and list changes.
     */
    private SwipeListViewListener swipeListViewListener;
    private int swipeMode = -1;
    private int leftOffset;
    private final int touchSlop;

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downFront;
    private boolean swiping;
    private int openedPosition = INVALID_POSITION;
    private View openedFront;

    /**
     * The front view is always R.id.swipe_front, and no swipe settings are read from attrs, unlike
     * the library, which takes the front and back view ids and its swipe options from layout
     * attributes.
     */
    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /**
     * Every mode other than 0 allows only a swipe to the left here, so the library's right-only
     * and both-ways modes are not told apart.
     */
    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
    }

    public void closeOpenedItems() {
        if (openedFront == null) {
            return;
        }
        int position = openedPosition;
        openedFront.animate().translationX(0);
        openedFront = null;
        openedPosition = INVALID_POSITION;
        if (swipeListViewListener != null) {
            swipeListViewListener.onStartClose(position, false);
            swipeListViewListener.onClosed(position, false);
        }
    }

    private int openDistance() {
        return Math.max(0, getWidth() - leftOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                View row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
                downFront = row == null ? null : row.findViewById(R.id.swipe_front);
                // A touch outside the open row only closes it.
                if (openedFront != null && downPosition != openedPosition) {
                    closeOpenedItems();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) {
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startsSwipe(ev)) {
                return super.onTouchEvent(ev);
            }
        }
        float start = downFront == openedFront ? -openDistance() : 0;
        float x = Math.max(-openDistance(), Math.min(0, start + ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                downFront.setTranslationX(x);
                if (swipeListViewListener != null) {
                    swipeListViewListener.onMove(downPosition, x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                if (x < -openDistance() / 2f) {
                    downFront.animate().translationX(-openDistance());
                    openedFront = downFront;
                    openedPosition = downPosition;
                    if (swipeListViewListener != null) {
                        swipeListViewListener.onOpened(downPosition, false);
                    }
                } else {
                    openedFront = downFront;
                    openedPosition = downPosition;
                    closeOpenedItems();
                }
                break;
        }
        return true;
    }

    /** A sideways drag on a row's front view becomes a swipe; a vertical one closes the open row. */
    private boolean startsSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            closeOpenedItems();
            return false;
        }
        if (swipeMode == 0 || downFront == null || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (swipeListViewListener != null && swipeListViewListener.onChangeSwipeMode(downPosition) == 0) {
            return false;
        }
        swiping = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (swipeListViewListener != null && downFront != openedFront) {
            swipeListViewListener.onStartOpen(downPosition, 0, false);
        }
        return true;
    }
}
