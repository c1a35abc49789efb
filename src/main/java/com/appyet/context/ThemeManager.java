/*
 * Answers whether the dark theme is on and supplies the action-bar colour. isDarkTheme reads the
 * "settings" preferences on every call, so a switch takes effect without recreating this object.
 * The action-bar colour is fixed when the object is constructed.
 */
package com.appyet.context;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/** The app's colours: dark or light, and the action bar's colour from the metadata. */
public class ThemeManager {
    public static class Theme {
        /** "#RRGGBB". */
        public String ActionBarBgColor;
    }

    public final ApplicationContext context;
    public final Theme theme = new Theme();

    public ThemeManager(ApplicationContext context) {
        this.context = context;
        // With no metadata, or no colour in it, the action bar uses "#FFFFFF".
        theme.ActionBarBgColor = context.metadata != null && context.metadata.MetadataSetting.ActionBarBgColor != null
                ? context.metadata.MetadataSetting.ActionBarBgColor : "#FFFFFF";
    }

    public boolean isDarkTheme() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("DarkTheme", false);
    }

    public Theme getTheme() {
        return theme;
    }

    public void applySnackbarTheme(Snackbar snackbar) {
        // The background and text colours are chosen together so the text contrasts: the dark
        // theme gets black text and the light theme white.
        boolean dark = isDarkTheme();
        snackbar.getView().setBackgroundColor(dark ? Color.parseColor("#EEEEEE") : Color.parseColor("#323232"));
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(dark ? Color.BLACK : Color.WHITE);
    }
}
