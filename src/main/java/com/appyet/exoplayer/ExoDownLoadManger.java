package com.appyet.exoplayer;

import android.content.Context;

/** The app's one ExoPlayer DownloadManager over a SimpleCache, and its tracker. */
public class ExoDownLoadManger {
    public static ExoDownLoadManger single;
    public DownloadTracker downloadTracker;

    public static void init(Context context) {
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
