package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scrolling to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
    public ObservableScrollViewCallbacks callbacks;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
