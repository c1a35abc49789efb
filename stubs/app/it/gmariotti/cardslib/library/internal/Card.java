package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** Stand-in for the card library's Card. */
public class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
