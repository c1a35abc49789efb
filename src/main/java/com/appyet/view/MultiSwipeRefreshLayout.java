/*
 * Lets a refresh pull start only when none of the listed children that is on screen can still
 * scroll up. setSwipeableChildren must be given their ids before this check applies.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts only when the visible one of its children is at the top. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // Without ids, the stock check on the layout's target applies.
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        // Ids that are not found or whose views are hidden are skipped, and any shown child not at
        // its top blocks the pull. An empty id list always allows it.
        for (int id : swipeableChildren) {
            View view = findViewById(id);
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
