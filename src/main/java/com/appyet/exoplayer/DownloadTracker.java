package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.util.HashMap;
import java.util.Map;

/** Follows the DownloadManager's downloads by their media address. */
public class DownloadTracker {
    public final Map<Uri, Download> downloads = new HashMap<>();

    public Download getDownload(String url) {
        return null;
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
    }
}
