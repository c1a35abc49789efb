/*
 * Holds one feed as read: its ids, address, title, image link, format and items. Other code reads
 * it and fills it through the getters and setters.
 */
package com.appyet.data;

import java.util.List;

public class Feed {
    /**
     * The format the feed's document was read as. setFeedType records it.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    public Long FeedId;
    public Long ModuleId;
    public String Guid;
    public String Link;
    public String Title;
    public String ImageLink;
    public FeedTypeEnum FeedType;
    /**
     * The feed's items, as set through setFeedItems.
     */
    public List<FeedItem> FeedItems;

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public String getGuid() { return Guid; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { FeedItems = feedItems; }
}
