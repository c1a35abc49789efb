/*
 * Holds the list settings in fields loaded from the "settings" SharedPreferences file. Getters
 * return those fields, and setters update the field and write it back. The getters never read the
 * file, so refresh() must run again after the file is changed elsewhere.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's list settings, kept in SharedPreferences. */
public class Settings {
    public final ApplicationContext context;
    public final SharedPreferences prefs;
    public int articleSortOrder;
    public boolean hideRead;
    public boolean confirmMarkAllRead;
    public boolean markUnreadOnStar;
    public String defaultLayout;

    public Settings(ApplicationContext context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The constructor loads the values at once, so the metadata must already be set for its
        // default layout to take effect.
        refresh();
    }

    /** Reads the stored values again. */
    public void refresh() {
        articleSortOrder = prefs.getInt("ArticleSortOrder", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
        String layout = context.metadata != null ? context.metadata.MetadataSetting.DefaultLayout : null;
        // A stored layout wins; otherwise the metadata's default is used, and "LIST" when there is
        // no metadata or it names no layout.
        defaultLayout = prefs.getString("DefaultLayout", layout != null ? layout : "LIST");
    }

    /** An index into R.array.sortarticleby_entries. */
    public int getArticleSortOrder() { return articleSortOrder; }

    /**
     * The value is not range-checked, and Database indexes SORT_ORDERS with it, so it must be 0, 1
     * or 2.
     */
    public void setArticleSortOrder(int order) {
        articleSortOrder = order;
        prefs.edit().putInt("ArticleSortOrder", order).apply();
    }

    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hide) {
        hideRead = hide;
        prefs.edit().putBoolean("HideRead", hide).apply();
    }

    public boolean isConfirmMarkAllRead() { return confirmMarkAllRead; }

    public boolean isMarkUnreadOnStar() { return markUnreadOnStar; }

    public String getDefaultLayout() { return defaultLayout; }
}
