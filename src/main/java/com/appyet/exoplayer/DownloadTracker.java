/*
 * Keeps a map from each download's media address to its latest Download, so the lists can look up
 * an item's state by its enclosure link. The map is filled from the manager's stored index when
 * the tracker is built, then kept current by a listener. download() only queues a request; its
 * state appears in the map once the listener hears of it.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.feeditem.util.Logger;

/** Follows the DownloadManager's downloads by their media address. */
public class DownloadTracker {
    public final DownloadManager downloadManager;
    /** Read by the lists' background tasks while the manager's listener changes it. */
    public final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // The listener is added before the index is read. A download that both touch ends up with
        // whichever of the two wrote it last.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // The downloads of earlier runs.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public Download getDownload(String url) {
        // The key is the parsed Uri, so the url must match the one passed to download(). A null
        // url gives null without touching the map.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Adds a download of the media at url whose id is the given id (the feed item's). A progressive
     * media file needs no track choice, so the fragment manager and renderers are not used.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        // The title goes into the request's data as UTF-8 bytes. The id is what MediaManager later
        // passes back to pause, resume or remove the download.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(Util.getUtf8Bytes(title)).build());
    }
}
