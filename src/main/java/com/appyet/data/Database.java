/*
 * Keeps the app's modules, feeds and feed items in one SQLite file. The tables are created and
 * seeded from the app metadata the first time the file is opened. Modules and feeds are read back
 * filtered to subscribed modules. Item queries all pass through listFeedItems, which adds the
 * deleted and hide-read filters, the user's sort order and paging. They then pass through
 * readFeedItems, which attaches each item's Feed. Writes go through update(), and batches of row
 * changes share one transaction; boolean columns hold 0 or 1.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.feeditem.model.FeedGroupData;

/** The app's SQLite store of modules, feeds and items. */
public class Database extends SQLiteOpenHelper {
    /** The sort orders of R.array.sortarticleby_entries: newest first, oldest first, title. */
    public static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId ASC"};
    /**
     * A where-clause for the items of one module's feeds; its single ? takes the module id.
     */
    public static final String MODULE_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    public final ApplicationContext context;

    public Database(ApplicationContext context) {
        // The file is version 1 and onUpgrade does nothing, so the schema stays as onCreate made
        // it.
        super(context, "appyet.db", null, 1);
        this.context = context;
    }

    /** Creates the tables and writes the shipped modules and feeds with their metadata ids. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is taken from the metadata, not generated, so rows keep their metadata ids; a
        // new module starts out subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, ImageLink TEXT)");
        // FeedItemId is AUTOINCREMENT, so SQLite never reuses the id of a removed item.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT,"
                + " EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // This index serves the lookup by feed and Guid that addFeedItems runs for every incoming
        // item.
        db.execSQL("CREATE INDEX FeedItemFeedGuid ON FeedItem (FeedId, Guid)");
        // This runs only when the file is first created and reads context.metadata, so the
        // metadata must be loaded by then.
        for (MetadataModule module : context.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            values.put("JsonData", module.JsonData);
            db.insert("Module", null, values);
        }
        // ImageLink is not written here, so a feed's image link starts out null.
        for (MetadataModuleFeed feed : context.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", feed.Id);
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The subscribed modules in metadata order. */
    public List<Module> getModules() {
        return readModules("IsSubscribed = 1", null);
    }

    /**
     * Returns null when no row has that id; a null id becomes the text "null" and matches no row.
     */
    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> readModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Rows come back in ModuleId order, and try-with-resources closes the cursor even if
        // reading throws.
        try (Cursor cursor = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
            while (cursor.moveToNext()) {
                Module module = new Module();
                module.ModuleId = cursor.getLong(cursor.getColumnIndexOrThrow("ModuleId"));
                module.Guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                module.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                module.Type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                module.Layout = cursor.getString(cursor.getColumnIndexOrThrow("Layout"));
                module.JsonData = cursor.getString(cursor.getColumnIndexOrThrow("JsonData"));
                modules.add(module);
            }
        }
        return modules;
    }

    /** The feeds of the subscribed modules. */
    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // Feeds of unsubscribed modules are left out, so readFeedItems gives items of those feeds
        // a bare Feed.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsSubscribed = 1) ORDER BY FeedId", null)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.FeedId = cursor.getLong(cursor.getColumnIndexOrThrow("FeedId"));
                feed.ModuleId = cursor.getLong(cursor.getColumnIndexOrThrow("ModuleId"));
                feed.Guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                feed.Title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
                feed.Link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
                feed.ImageLink = cursor.getString(cursor.getColumnIndexOrThrow("ImageLink"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public List<FeedItem> getFeedItems(long limit, long offset) {
        // "1 = 1" lets every item through, leaving only listFeedItems' own filters.
        return listFeedItems("1 = 1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // The list is wrapped in an ArrayList because listFeedItems appends the limit and offset
        // to it, which the singleton list would not allow.
        return listFeedItems(MODULE_FEEDS, new ArrayList<>(Collections.singletonList(String.valueOf(moduleId))),
                limit, offset);
    }

    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroupData group, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // placeholders fills args in the same order as it writes the ? marks, so the bindings line
        // up with the clause.
        return listFeedItems("FeedId IN (" + placeholders(group.feedIds, args) + ")", args, limit, offset);
    }

    /** Items whose title or text holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound as a parameter and wrapped in %, so any % or _ the user types still
        // acts as a LIKE wildcard; SQLite's LIKE ignores ASCII case.
        String like = "%" + term + "%";
        return listFeedItems("Title LIKE ? OR Description LIKE ?", new ArrayList<>(Arrays.asList(like, like)),
                limit, offset);
    }

    /** Items that meet the where-clause as given; with ids, only those items (no ids: none). Null ids: no filter. */
    public List<FeedItem> getFeedItemsByQuery(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        if (ids != null) {
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }
            where = "(" + where + ") AND FeedItemId IN (" + placeholders(ids, args) + ")";
        }
        return listFeedItems(where, args, limit, offset);
    }

    /** The stored state of the listed items (nulls skipped), deleted and read ones included. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> feedItems) {
        List<FeedItem> result = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (FeedItem feedItem : feedItems) {
            if (feedItem != null && feedItem.getFeedItemId() != null) {
                ids.add(feedItem.getFeedItemId());
            }
        }
        // SQLite limits the number of parameters of one statement.
        for (int i = 0; i < ids.size(); i += 500) {
            // For 1200 ids, i takes 0, 500 and 1000, giving batches of 500, 500 and 200. No ORDER
            // BY is given, so the result need not follow the input order, and ids with no row are
            // simply absent.
            List<String> args = new ArrayList<>();
            String where = "FeedItemId IN (" + placeholders(ids.subList(i, Math.min(i + 500, ids.size())), args) + ")";
            // A null order means no ORDER BY, and this path adds neither the deleted nor the
            // hide-read filter.
            result.addAll(readFeedItems(where, args.toArray(new String[0]), null));
        }
        return result;
    }

    /** Not deleted items that meet the where-clause, unread only when read items are hidden, in the chosen order. */
    public List<FeedItem> listFeedItems(String where, List<String> args, long limit, long offset) {
        // With hide-read on and the search clause, this becomes "IsDeleted = 0 AND IsRead = 0 AND
        // (Title LIKE ? OR Description LIKE ?)"; the parentheses keep the OR from bypassing the
        // filters.
        String sql = "IsDeleted = 0" + (context.settings.isHideRead() ? " AND IsRead = 0" : "") + " AND (" + where + ")";
        // LIMIT and OFFSET are appended to the ORDER BY text, so their two values must be the last
        // args, after the where-clause's own.
        String order = SORT_ORDERS[context.settings.getArticleSortOrder()] + " LIMIT ? OFFSET ?";
        // This appends to the caller's list, so the list must be mutable and must not be reused
        // for another call.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readFeedItems(sql, args.toArray(new String[0]), order);
    }

    /** Reads items, each with its feed. */
    public List<FeedItem> readFeedItems(String where, String[] args, String order) {
        // All subscribed feeds are loaded once per call and matched by id, instead of running one
        // query per item.
        Hashtable<Long, Feed> feedsById = new Hashtable<>();
        for (Feed feed : getFeeds()) {
            feedsById.put(feed.getFeedId(), feed);
        }
        List<FeedItem> feedItems = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE " + where
                + (order != null ? " ORDER BY " + order : ""), args)) {
            while (cursor.moveToNext()) {
                FeedItem feedItem = new FeedItem();
                feedItem.FeedItemId = cursor.getLong(cursor.getColumnIndexOrThrow("FeedItemId"));
                long feedId = cursor.getLong(cursor.getColumnIndexOrThrow("FeedId"));
                feedItem.Feed = feedsById.get(feedId);
                // An item whose feed is unknown or belongs to an unsubscribed module still gets a
                // Feed holding just its id, so Feed is never null on a returned item.
                if (feedItem.Feed == null) {
                    feedItem.Feed = new Feed();
                    feedItem.Feed.FeedId = feedId;
                }
                feedItem.Guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                feedItem.Title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
                feedItem.Link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
                feedItem.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                int column = cursor.getColumnIndexOrThrow("PubDate");
                // PubDate is stored as epoch milliseconds; a null column stays null instead of
                // becoming the epoch.
                feedItem.PubDate = cursor.isNull(column) ? null : new Date(cursor.getLong(column));
                feedItem.ImageLink = cursor.getString(cursor.getColumnIndexOrThrow("ImageLink"));
                feedItem.EnclosureLink = cursor.getString(cursor.getColumnIndexOrThrow("EnclosureLink"));
                feedItem.EnclosureType = cursor.getString(cursor.getColumnIndexOrThrow("EnclosureType"));
                column = cursor.getColumnIndexOrThrow("EnclosureLength");
                feedItem.EnclosureLength = cursor.isNull(column) ? null : cursor.getLong(column);
                column = cursor.getColumnIndexOrThrow("EnclosureDuration");
                feedItem.EnclosureDuration = cursor.isNull(column) ? null : cursor.getInt(column);
                column = cursor.getColumnIndexOrThrow("EnclosureCurrentPosition");
                feedItem.EnclosureCurrentPosition = cursor.isNull(column) ? null : cursor.getInt(column);
                // A flag reads as true only when the column holds 1; any other value reads as
                // false.
                feedItem.IsRead = cursor.getInt(cursor.getColumnIndexOrThrow("IsRead")) == 1;
                feedItem.IsStar = cursor.getInt(cursor.getColumnIndexOrThrow("IsStar")) == 1;
                feedItem.IsDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("IsDeleted")) == 1;
                feedItems.add(feedItem);
            }
        }
        return feedItems;
    }

    /** One `?` per value, the values added to args. */
    public static String placeholders(List<Long> values, List<String> args) {
        StringBuilder builder = new StringBuilder();
        for (Long value : values) {
            // The first value gets "?" and later ones ", ?", so [4, 9] gives "?, ?" and appends
            // "4" and "9" to args; an empty list gives "" and adds nothing.
            builder.append(builder.length() == 0 ? "?" : ", ?");
            args.add(String.valueOf(value));
        }
        return builder.toString();
    }

    public int update(String table, String column, Object value, String where, String... args) {
        ContentValues values = new ContentValues();
        // A Boolean is stored as 1 or 0; any other value must be an Integer or null, or the cast
        // throws ClassCastException.
        if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else {
            values.put(column, (Integer) value);
        }
        // Returns the number of rows changed; a null where changes every row of the table.
        return getWritableDatabase().update(table, values, where, args);
    }

    public void updateFeedItemRead(FeedItem feedItem, boolean isRead) {
        update("FeedItem", "IsRead", isRead, "FeedItemId = ?", String.valueOf(feedItem.getFeedItemId()));
    }

    public void updateFeedItemStar(Long feedItemId, boolean isStar) {
        update("FeedItem", "IsStar", isStar, "FeedItemId = ?", String.valueOf(feedItemId));
    }

    public void updateFeedItemDeleted(FeedItem feedItem, boolean isDeleted) {
        update("FeedItem", "IsDeleted", isDeleted, "FeedItemId = ?", String.valueOf(feedItem.getFeedItemId()));
    }

    /** Returns the number of items whose deleted state changed. */
    public int updateFeedItemsDeleted(List<FeedItem> feedItems, boolean isDeleted) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        // The transaction makes the loop's updates a single commit: either all of them are written
        // or, on an exception, none are.
        db.beginTransaction();
        try {
            for (FeedItem feedItem : feedItems) {
                if (feedItem != null) {
                    // The IsDeleted condition skips items already in the wanted state, so the
                    // count holds only real changes; deleting three items of which one was already
                    // deleted returns 2.
                    count += update("FeedItem", "IsDeleted", isDeleted, "FeedItemId = ? AND IsDeleted = ?",
                            String.valueOf(feedItem.getFeedItemId()), isDeleted ? "0" : "1");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) {
        update("FeedItem", "EnclosureCurrentPosition", position, "FeedItemId = ?", String.valueOf(feedItemId));
    }

    /** Marks the module's feeds' items read; a FeedGroup's feeds are those of its JsonData. */
    public void markModuleRead(Long moduleId) {
        // getModule returns null for an unknown id; that case falls to the by-module branch, which
        // then matches no feeds and changes nothing.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            List<String> args = new ArrayList<>();
            // A FeedGroup owns no feeds of its own; its JsonData lists the ids of the feeds to
            // mark.
            FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            update("FeedItem", "IsRead", true, "FeedId IN (" + placeholders(group.feedIds, args) + ")",
                    args.toArray(new String[0]));
        } else {
            update("FeedItem", "IsRead", true, MODULE_FEEDS, String.valueOf(moduleId));
        }
    }

    /** Marks read the items that meet the where-clause as given. */
    public void markReadBySql(String where) {
        update("FeedItem", "IsRead", true, where);
    }

    public void markFeedItemsRead(List<FeedItem> feedItems) {
        SQLiteDatabase db = getWritableDatabase();
        // The per-item updates run on the same database inside this transaction, so they commit
        // together.
        db.beginTransaction();
        try {
            for (FeedItem feedItem : feedItems) {
                if (feedItem != null) {
                    updateFeedItemRead(feedItem, true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // Unsubscribing only hides the module from the subscribed queries; its items stay until
        // cleanUp() runs.
        update("Module", "IsSubscribed", subscribed, "ModuleId = ?", String.valueOf(moduleId));
    }

    /** Stores a module's list layout (the layout chooser's choice). */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the items of unsubscribed modules. */
    public void cleanUp() {
        // The items of feeds whose module is unsubscribed are deleted for good, while the Feed and
        // Module rows remain.
        getWritableDatabase().delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))", null);
    }

    /** Stores the items that the feed does not hold yet (by Guid); returns how many were new. */
    public int addFeedItems(Feed feed, List<FeedItem> feedItems) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem feedItem : feedItems) {
                // An item without a Guid is matched and stored by its Link instead.
                String guid = feedItem.Guid != null ? feedItem.Guid : feedItem.Link;
                try (Cursor cursor = db.rawQuery("SELECT FeedItemId FROM FeedItem WHERE FeedId = ? AND Guid = ?",
                        new String[]{String.valueOf(feed.getFeedId()), String.valueOf(guid)})) {
                    // An item the feed already holds is skipped and gets no new id; only new items
                    // have FeedItemId and Feed set.
                    if (cursor.moveToFirst()) {
                        continue;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", guid);
                values.put("Title", feedItem.Title);
                values.put("Link", feedItem.Link);
                values.put("Description", feedItem.Description);
                // Dates are stored as epoch milliseconds, which readFeedItems turns back into a
                // Date.
                values.put("PubDate", feedItem.PubDate != null ? feedItem.PubDate.getTime() : null);
                values.put("ImageLink", feedItem.ImageLink);
                values.put("EnclosureLink", feedItem.EnclosureLink);
                values.put("EnclosureType", feedItem.EnclosureType);
                values.put("EnclosureLength", feedItem.EnclosureLength);
                values.put("EnclosureDuration", feedItem.EnclosureDuration);
                values.put("IsRead", feedItem.IsRead ? 1 : 0);
                values.put("IsStar", feedItem.IsStar ? 1 : 0);
                // insertOrThrow throws on failure, which skips setTransactionSuccessful, so the
                // whole batch is rolled back.
                feedItem.FeedItemId = db.insertOrThrow("FeedItem", null, values);
                feedItem.Feed = feed;
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Module id to its number of unread items (the drawer's counts); a FeedGroup counts its feeds' items. */
    public Map<Long, Integer> getUnreadCounts() {
        Map<Long, Integer> feedCounts = new HashMap<>();
        // Step one counts the unread, not-deleted items per feed in a single grouped query.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT FeedId, COUNT(*) FROM FeedItem"
                + " WHERE IsRead = 0 AND IsDeleted = 0 GROUP BY FeedId", null)) {
            while (cursor.moveToNext()) {
                feedCounts.put(cursor.getLong(0), cursor.getInt(1));
            }
        }
        Map<Long, Integer> counts = new HashMap<>();
        for (Feed feed : getFeeds()) {
            Integer count = feedCounts.get(feed.getFeedId());
            // Step two adds the feed counts up per owning module, with a feed that has no unread
            // items adding 0; a module whose feeds have 3 and 0 unread gets 3.
            counts.merge(feed.getModuleId(), count != null ? count : 0, Integer::sum);
        }
        for (Module module : getModules()) {
            // Step three sets each FeedGroup's count from the feeds its JsonData lists, replacing
            // any sum from step two; a feed listed twice is counted twice.
            if ("FeedGroup".equals(module.getType())) {
                FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                int count = 0;
                for (Long feedId : group.feedIds) {
                    Integer feedCount = feedCounts.get(feedId);
                    count += feedCount != null ? feedCount : 0;
                }
                counts.put(module.getModuleId(), count);
            }
        }
        // A module that is neither a FeedGroup nor the owner of a subscribed feed has no entry, so
        // a lookup for it returns null.
        return counts;
    }
}
