/*
 * Gson fills this from metadata.json, and ModuleId names the module the query belongs to.
 */
package com.appyet.metadata;

/** A FeedQuery module's where-clause over FeedItem. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
