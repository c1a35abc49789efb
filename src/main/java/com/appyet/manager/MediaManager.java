package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

/** Media downloads' controls and the player bar. */
public class MediaManager {
    public final ApplicationContext context;

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }

    public void deleteDownload(FeedItem feedItem) { }
    public void resumeDownload(FeedItem feedItem) { }
    public void pauseDownload(FeedItem feedItem) { }
    public void hidePlayer() { }
    public void showPlayer() { }
}
