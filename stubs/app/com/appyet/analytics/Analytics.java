package com.appyet.analytics;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics service: records the screen names it is told, sends nothing. */
public class Analytics {
    public final List<String> screens = new ArrayList<>();

    public void trackScreen(String name) {
        screens.add(name);
    }
}
