package com.appyet.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;

import java.util.List;
import java.util.Map;

import app.feeditem.model.FeedGroupData;

/** The app's SQLite store of modules, feeds and items. */
public class Database extends SQLiteOpenHelper {
    public final ApplicationContext context;

    public Database(ApplicationContext context) {
        super(context, "appyet.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() { return new java.util.ArrayList<>(); }
    public Module getModule(Long moduleId) { return null; }
    public List<Feed> getFeeds() { return null; }
    public List<FeedItem> getFeedItems(long limit, long offset) { return null; }
    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) { return null; }
    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroupData group, long limit, long offset) { return null; }
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) { return null; }
    public List<FeedItem> getFeedItemsByQuery(String where, List<Long> ids, long limit, long offset) { return null; }
    public List<FeedItem> reloadFeedItems(List<FeedItem> feedItems) { return null; }
    public void updateFeedItemRead(FeedItem feedItem, boolean isRead) { }
    public void updateFeedItemStar(Long feedItemId, boolean isStar) { }
    public void updateFeedItemDeleted(FeedItem feedItem, boolean isDeleted) { }
    public int updateFeedItemsDeleted(List<FeedItem> feedItems, boolean isDeleted) { return 0; }
    public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) { }
    public void markModuleRead(Long moduleId) { }
    public void markReadBySql(String where) { }
    public void markFeedItemsRead(List<FeedItem> feedItems) { }
    public void setModuleSubscribed(Long moduleId, boolean subscribed) { }
    /** Stores a module's list layout (the layout chooser's choice). */
    public void setModuleLayout(Long moduleId, String layout) { }
    public void cleanUp() { }
    /** Stores the items that the feed does not hold yet (by Guid); returns how many were new. */
    public int addFeedItems(Feed feed, List<FeedItem> feedItems) { return 0; }
    /** Module id to its number of unread items (the drawer's counts). */
    public Map<Long, Integer> getUnreadCounts() { return new java.util.HashMap<>(); }
}
