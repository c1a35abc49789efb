package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/** Fetches the feeds, stores their new items and announces the end of each sync. */
public class SyncManager {
    public final ApplicationContext context;

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    public int getRunningCount() { return 0; }
    public void syncAll(boolean manual) { }
    public void syncModule(Long moduleId, boolean manual) { }
    public void prepareFeedItem(Feed feed, FeedItem feedItem) { }
    public void prepareFeedItems(List<FeedItem> feedItems, boolean isNew) { }
}
