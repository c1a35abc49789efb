/*
 * Reads the search style from the "settings" preferences on every call, and returns 1 when none is
 * stored.
 */
package com.appyet.context;

import android.content.Context;

public class UiSettings {
    public final Context context;

    public UiSettings(Context context) {
        this.context = context;
    }

    /** 1: search from the menu item; 2: from the app bar's search field. */
    public int getSearchStyle() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("SearchStyle", 1);
    }
}
