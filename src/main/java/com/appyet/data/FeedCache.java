/*
 * Shares the feeds and their metadata between the lists, and fetches the items of a query module.
 * getFeedItems walks the app metadata: it goes from the module's Guid to a metadata module, then
 * to that module's stored query. It runs the query against the database with the caller's paging.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds as last read, and each feed's metadata, shared by the lists. */
public class FeedCache {
    public final ApplicationContext context;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** A FeedQuery module's items: its metadata query run on the stored items. */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        // It finds the metadata module whose Guid equals the module's. It then takes the first
        // query whose ModuleId is that metadata module's Id.
        for (MetadataModule metadataModule : context.metadata.MetadataModules) {
            if (metadataModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql feedSql : context.metadata.MetadataModuleFeedSqls) {
                    if (feedSql.ModuleId == metadataModule.Id) {
                        // Only the first matching query runs, with null as its second argument.
                        // The limit and offset come from the caller unchanged.
                        return context.database.getFeedItemsByQuery(feedSql.Query, null, limit, offset);
                    }
                }
            }
        }
        // If no metadata module or no query matches, the result is an empty list rather than null.
        return new ArrayList<>();
    }
}
