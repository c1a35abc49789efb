/*
 * Controls a feed item's media download and tracks whether the player bar shows. Each control
 * finds the item's download in the shared tracker through its media address, then acts on the
 * manager by the request's id. When the item has no tracked download, the controls do nothing.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** Media downloads' controls and the player bar. */
public class MediaManager {
    /** The stop reason of a download the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

    public final ApplicationContext context;
    /** Whether the player bar shows; it hides while the list scrolls up. */
    public boolean playerVisible = true;

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }

    private Download getDownload(FeedItem feedItem) {
        // Needs ExoDownLoadManger.init to have run; it looks up the entry keyed by the item's
        // enclosure link.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
    }

    public void deleteDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            // The tracker's listener drops the entry once the manager reports the removal.
            ExoDownLoadManger.getSingle().downloadManager.removeDownload(download.request.id);
        }
    }

    public void resumeDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download == null) {
            return;
        }
        // A failed download starts again; a stopped one goes on.
        if (download.state == Download.STATE_FAILED) {
            // Adding the failed request again makes the manager retry it from its current state.
            ExoDownLoadManger.getSingle().downloadManager.addDownload(download.request);
        } else {
            ExoDownLoadManger.getSingle().downloadManager.setStopReason(download.request.id,
                    Download.STOP_REASON_NONE);
        }
    }

    public void pauseDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            ExoDownLoadManger.getSingle().downloadManager.setStopReason(download.request.id, STOP_REASON_PAUSED);
        }
    }

    public void hidePlayer() {
        // The bar only hides or shows through this flag; nothing here redraws it.
        playerVisible = false;
    }

    public void showPlayer() {
        playerVisible = true;
    }
}
