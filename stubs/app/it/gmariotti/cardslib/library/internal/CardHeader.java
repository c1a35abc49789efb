package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the card library's CardHeader: an inner layout and a title. */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * This does nothing here, so the title is never drawn, while the library writes it into the
     * header view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
