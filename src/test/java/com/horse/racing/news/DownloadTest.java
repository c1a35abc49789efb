package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

public class DownloadTest extends AppTestBase {
    public File served;

    @Override
    public File feedDir() {
        served = SyncTest.copyFeeds();
        return served;
    }

    /**
     * The podcast's enclosures point at this test's feed stand-in, and Robolectric's network is
     * marked validated, the download manager's network requirement.
     */
    @Before
    public void pointEnclosuresHere() throws Exception {
        SyncTest.replace(new File(served, "podcast.rss"), "localhost:8321", "localhost:" + feedServer.getPort());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    public int position(String title) {
        for (int i = 0; i < list().adapter.getItemCount(); i++) {
            FeedItem item = list().adapter.getItem(i);
            if (item != null && item.getTitle().startsWith(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    public Download download(String title) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker()
                .getDownload(list().adapter.getItem(position(title)).getMediaUrl());
    }

    @Test
    public void downloadFetchesTheMediaAndTheDownloadModuleListsIt() {
        launch();
        openDrawerEntry("Podcast");
        waitFor(() -> SyncTest.shown(list()) == 3);
        FeedItem episode = list().adapter.getItem(position("Episode 2"));
        list().downloadItem(position("Episode 2"));
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloading: Episode 2: Guineas review", snackbar.getText().toString());
        // The row follows the download until it completes.
        waitFor(() -> episode.DownloadState == Download.STATE_COMPLETED);
        assertEquals(3072, download("Episode 2").getBytesDownloaded());
        assertEquals(episode.getFeedItemId().toString(), download("Episode 2").request.id);

        openDrawerEntry("Downloads");
        waitFor(() -> list().refreshTask == null && SyncTest.shown(list()) > 0);
        assertEquals(1, SyncTest.shown(list()));
        assertTrue(list().adapter.getItem(1).getTitle().startsWith("Episode 2"));
    }
}
