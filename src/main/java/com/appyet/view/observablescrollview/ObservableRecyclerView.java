/*
 * Keeps its own scroll offset by summing the deltas RecyclerView reports, and passes it to the
 * callbacks on every vertical move. Touch events mark when a drag starts and ends. A down saves
 * the offset and sets dragging and firstScroll; a lift or cancel compares the offset with the
 * saved one to give the direction.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scrolling to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
    public ObservableScrollViewCallbacks callbacks;
    /** How far the content has moved up since the list was made, in pixels. */
    public int scrollY;
    /** scrollY when the finger went down. */
    public int downScrollY;
    public boolean dragging;
    /**
     * True from a finger down until the first scroll reported after it.
     */
    public boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Horizontal-only scrolls leave the offset and the callbacks untouched.
        if (dy == 0) {
            return;
        }
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        // Cleared after the first report, so only the first move after a down is flagged.
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            // State is kept only while callbacks are set, so a listener set mid-drag sees dragging
            // as false until the next down.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    firstScroll = true;
                    downScrollY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // For example, a down at 100 and a lift at 250 gives UP, a lift at 40 gives
                    // DOWN, and a lift at 100 gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
                default:
                    break;
            }
        }
        // The event always reaches RecyclerView, so watching it never changes scrolling.
        return super.dispatchTouchEvent(ev);
    }
}
