/*
 * Records the screen most recently set as current; the field is null until the first call.
 */
package com.appyet.context;

import app.feeditem.context.AppEnums.ViewType;

/** Which screen is in front. */
public class ScreenTracker {
    public ViewType currentScreen;

    public void setCurrentScreen(ViewType screen) {
        currentScreen = screen;
    }
}
