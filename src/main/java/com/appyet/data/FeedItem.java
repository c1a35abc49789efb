/*
 * Models one feed entry. It holds the stored fields, the media enclosure and its playback
 * position, and some display-only download and play state. compare and applyChange work as a pair:
 * compare checks whether a row's shown state differs from a fresher copy, and applyChange copies
 * over exactly those fields.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

/** One article or episode of a feed. */
public class FeedItem {
    public enum FlagEnum { None, New }

    public Long FeedItemId;
    public Feed Feed;
    public String Guid;
    public String Title;
    public String Link;
    public String Description;
    public Date PubDate;
    public String ImageLink;
    public String EnclosureLink;
    public String EnclosureType;
    public Long EnclosureLength;
    /** Seconds. */
    public Integer EnclosureDuration;
    /**
     * compare checks this with Objects.equals, so a null position matches only another null
     * position.
     */
    public Integer EnclosureCurrentPosition;
    public boolean IsRead;
    public boolean IsStar;
    public boolean IsDeleted;
    /**
     * Starts as None on every new item until setFlag changes it.
     */
    public FlagEnum Flag = FlagEnum.None;

    /** Display state, not stored: the download's state (-1 none) and percent, and playback. */
    public int DownloadState = -1;
    /**
     * Holds the download progress shown next to DownloadState. It is not saved.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
    public Feed getFeed() { return Feed; }
    public void setFeed(Feed feed) { Feed = feed; }
    public String getTitle() { return Title; }
    public String getEnclosureLink() { return EnclosureLink; }
    /** The address the media is played and downloaded from. */
    public String getMediaUrl() { return EnclosureLink; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setFlag(FlagEnum flag) { Flag = flag; }

    /** True when the stored state that a row shows is the same in both. */
    public boolean compare(FeedItem other, Context context) {
        // Only the read, star and deleted flags, the playback position and the title are checked.
        // PubDate, links, the feed and the display state are ignored, so a change in download
        // progress never makes two items differ.
        return IsRead == other.IsRead && IsStar == other.IsStar && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition)
                && Objects.equals(Title, other.Title);
    }

    /**
     * Copies exactly the fields that compare checks, so after a.applyChange(b), a.compare(b,
     * context) is true. Feed, links and the display state stay as they were.
     */
    public void applyChange(FeedItem other) {
        IsRead = other.IsRead;
        IsStar = other.IsStar;
        IsDeleted = other.IsDeleted;
        EnclosureCurrentPosition = other.EnclosureCurrentPosition;
        Title = other.Title;
    }
}
