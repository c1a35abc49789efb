/*
 * Builds the app's single download manager over an on-disk cache in the files directory, plus a
 * tracker watching it, and keeps them in a static field. init must run before getSingle, which
 * returns null until then. MediaManager reaches the downloads through this holder.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** The app's one ExoPlayer DownloadManager over a SimpleCache, and its tracker. */
public class ExoDownLoadManger {
    public static ExoDownLoadManger single;
    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    public ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // Downloaded media stays until its download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(),
                databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache,
                new DefaultHttpDataSource.Factory(), Runnable::run);
        // A new manager holds its downloads paused until a DownloadService resumes them; the app
        // has no such service.
        downloadManager.resumeDownloads();
        // The tracker is built after resuming, so its first index read already sees the manager's
        // loaded downloads.
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Creates the single instance; the application calls it at start. */
    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
