/*
 * Runs feed syncs one after another on a single background thread. sync queues a job that walks
 * the stored feeds. syncFeed parses each feed with the first parser that succeeds, and
 * prepareFeedItem and prepareFeedItems ready its items before the database stores them.
 * runningCount goes up when a job is queued and down only after that job's finished broadcast, so
 * it counts waiting jobs as well as the one running.
 */
package com.appyet.manager;

import android.content.Intent;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feeditem.feed.parser.AtomFeedParser;
import app.feeditem.feed.parser.BaseFeedParser;
import app.feeditem.feed.parser.FeedParseResult;
import app.feeditem.feed.parser.RdfFeedParser;
import app.feeditem.feed.parser.RssFeedParser;
import app.feeditem.util.Logger;

/** Fetches the feeds, stores their new items and announces the end of each sync. */
public class SyncManager {
    /**
     * Finds the first img tag's src value when it is quoted in single or double quotes, in any
     * letter case, and group 1 holds the URL. For example, <IMG alt="x" src='a.jpg'> gives a.jpg,
     * while an unquoted src does not match.
     */
    public static final Pattern IMAGE_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    public final ApplicationContext context;
    /** One sync at a time; a sync asked for while another runs waits its turn. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicInteger runningCount = new AtomicInteger();

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    /** The syncs asked for whose broadcast is not sent yet. */
    public int getRunningCount() {
        return runningCount.get();
    }

    public void syncAll(boolean manual) {
        sync(null);
    }

    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId);
    }

    /** Syncs the feeds of the module, or every feed when moduleId is null. */
    public void sync(final Long moduleId) {
        // The count rises before the job is queued, so a caller sees this sync as pending even
        // while an earlier job still holds the thread.
        runningCount.incrementAndGet();
        executor.execute(() -> {
            try {
                // A parse that fails is handled inside syncFeed, but an exception from any feed
                // ends the whole job, and the feeds after it wait for the next sync.
                for (Feed feed : context.database.getFeeds()) {
                    // A null moduleId takes every feed; otherwise only feeds whose module id
                    // equals it are synced.
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                        syncFeed(feed);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            } finally {
                // The broadcast is sent in finally, so listeners hear of the end even when a feed
                // threw. The count drops only afterwards, so this job is still counted while the
                // broadcast goes out.
                context.sendBroadcast(new Intent(context.syncFinishedAction));
                runningCount.decrementAndGet();
            }
        });
    }

    public void syncFeed(Feed feed) {
        // The first parser whose format the document has wins, as in the feed preview.
        BaseFeedParser[] parsers = { new RssFeedParser(context), new AtomFeedParser(context),
                new RdfFeedParser(context) };
        for (BaseFeedParser parser : parsers) {
            // A status other than Success or NoChange falls through to the next parser, and if all
            // three fail nothing is stored for the feed.
            FeedParseResult result = parser.parse(feed);
            if (result.getStatus() == FeedParseResult.Status.Success) {
                List<FeedItem> feedItems = result.getFeed().getFeedItems();
                for (FeedItem feedItem : feedItems) {
                    // Items are readied before they are flagged and stored, so the database gets
                    // plain titles, images and dates.
                    prepareFeedItem(feed, feedItem);
                }
                prepareFeedItems(feedItems, true);
                int added = context.database.addFeedItems(feed, feedItems);
                Logger.debug(feed.getLink() + ": " + added + " new items");
                return;
            }
            if (result.getStatus() == FeedParseResult.Status.NoChange) {
                // NoChange also ends the loop, so the later parsers are not tried on a feed that
                // has not changed.
                return;
            }
        }
    }

    /**
     * Readies a parsed item for display: its feed, a plain-text title, an image (an image
     * enclosure, else the first image of the text) and a date.
     */
    public void prepareFeedItem(Feed feed, FeedItem feedItem) {
        feedItem.setFeed(feed);
        if (feedItem.Title != null) {
            // Entities are decoded and tags dropped: " Derby &amp; <b>Oaks</b> " becomes "Derby &
            // Oaks".
            feedItem.Title = Html.fromHtml(feedItem.Title).toString().trim();
        }
        // An image enclosure is the item's picture, not media to play or download.
        if (feedItem.EnclosureType != null && feedItem.EnclosureType.startsWith("image/")) {
            // An image already set by the parser wins over the enclosure, but the enclosure fields
            // are cleared either way.
            if (feedItem.ImageLink == null) {
                feedItem.ImageLink = feedItem.EnclosureLink;
            }
            feedItem.EnclosureLink = null;
            feedItem.EnclosureType = null;
            feedItem.EnclosureLength = null;
        }
        // The description is searched only when neither the parser nor an enclosure gave an image,
        // and only its first img tag is used.
        if (feedItem.ImageLink == null && feedItem.Description != null) {
            Matcher matcher = IMAGE_PATTERN.matcher(feedItem.Description);
            if (matcher.find()) {
                feedItem.ImageLink = matcher.group(1);
            }
        }
        if (feedItem.PubDate == null) {
            // An undated item gets the time it is prepared at.
            feedItem.PubDate = new Date();
        }
    }

    /** Flags the items as new (a sync's) or not (a preview's). */
    public void prepareFeedItems(List<FeedItem> feedItems, boolean isNew) {
        // Every item gets the same flag; syncFeed always passes true.
        for (FeedItem feedItem : feedItems) {
            feedItem.setFlag(isNew ? FeedItem.FlagEnum.New : FeedItem.FlagEnum.None);
        }
    }
}
