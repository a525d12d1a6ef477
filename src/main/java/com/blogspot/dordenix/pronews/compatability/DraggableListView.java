/*
 * Sends every touch through one tracker, whether the list intercepts it from a child or receives
 * it directly. The tracker keeps three fields across events: dragFrom, downY and dragView.
 * ACTION_DOWN arms a drag when the press lands in the grab strip. ACTION_MOVE starts the drag once
 * the slop is passed and then moves the row view. ACTION_UP or ACTION_CANCEL puts the view back
 * and resets the state. Only an UP reports the move to the DropListener.
 */
package com.blogspot.dordenix.pronews.compatability;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging. A row is grabbed at its right edge, where the
 * wizard's rows show their handle; once the finger moves past the touch slop the row follows it,
 * and on release the listener hears drop(from, to). to is one less than the row it was dropped
 * on, which is why the callers raise it by one; dropped on the top row, to is -1.
 */
public class DraggableListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener = null;
    private final int grabWidth;
    private final int touchSlop;
    /**
     * Adapter position of the armed row, or INVALID_POSITION when the last press began outside the
     * grab strip.
     */
    private int dragFrom = INVALID_POSITION;
    private int downY = 0;
    /**
     * Non-null exactly while a drag is under way, and that is what track returns for every event
     * but DOWN.
     */
    private View dragView = null;

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp turned into pixels; at density 2.0 the strip is 96 px wide.
        grabWidth = Math.round(48 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When this returns true, ListView's children get a cancel and the rest of the gesture
        // comes to onTouchEvent, which again runs track.
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    /**
     * Returns true while a row is dragged, so the list neither scrolls nor clicks meanwhile.
     */
    private boolean track(MotionEvent ev) {
        final int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragView = null;
                // Arms only presses within grabWidth of the right edge; with a width of 1080 and a
                // grab width of 96, x must be at least 984.
                dragFrom = ev.getX() >= getWidth() - grabWidth && getChildCount() > 0
                        ? rowAt(y) : INVALID_POSITION;
                downY = y;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragView == null && dragFrom != INVALID_POSITION
                        && Math.abs(y - downY) > touchSlop) {
                    // getChildAt takes an index among the visible children, so the adapter
                    // position is offset; row 12 with first visible 10 is child 2.
                    dragView = getChildAt(dragFrom - getFirstVisiblePosition());
                    // The press that began on the row is no click any more.
                    final MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Sent to super rather than this, so track never sees the synthetic cancel and
                    // the drag state is left alone.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragView != null) {
                    // The view is shifted by the distance from the press point; translation leaves
                    // the layout untouched, so the other rows stay where they are.
                    dragView.setTranslationY(y - downY);
                }
                return dragView != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragView == null) {
                    return false;
                }
                // The row goes back to its slot before the listener runs, so a listener that
                // reorders the adapter starts from an untranslated view.
                dragView.setTranslationY(0);
                dragView = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dropListener != null) {
                    // A CANCEL ends the drag without reporting it; only an UP calls drop, with the
                    // target taken from the release height.
                    dropListener.drop(dragFrom, rowAt(y) - 1);
                }
                dragFrom = INVALID_POSITION;
                return true;
            default:
                // Other actions, such as extra pointers, are consumed while a row is dragged so
                // the list does not react to them.
                return dragView != null;
        }
    }

    /**
     * The row at height y; above the first row gives the first, below the last gives the last.
     */
    private int rowAt(int y) {
        int i = 0;
        // Walks the visible children top to bottom but never past the last one. With bottoms 100,
        // 200 and 300, y = 250 stops at i = 2, and y = 50 stays at i = 0.
        while (i < getChildCount() - 1 && y >= getChildAt(i).getBottom()) {
            ++i;
        }
        return getFirstVisiblePosition() + i;
    }
}
