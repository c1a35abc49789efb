/*
 * Tests podcast downloads from start to end. A copy of the feed folder is served so podcast.rss
 * can be edited, its enclosures are pointed at live servers, and the download machinery is told
 * the network is usable. One test checks that a download finishes, reaches its row only while the
 * list is resumed, and appears in the downloads module. The other walks the row menu through
 * download, pause, resume and delete against a server that stalls mid-file.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class DownloadTest extends AppTestBase {
    public File served;

    @Override
    public File feedDir() {
        // startServers calls this, and JUnit runs it before this class's own @Before, so served is
        // set by then.
        served = SyncTest.copyFeeds();
        return served;
    }

    /** Enclosures point here; the network is validated, as downloads require. */
    @Before
    public void pointEnclosuresHere() throws Exception {
        SyncTest.replace(new File(served, "podcast.rss"), "localhost:8321", "localhost:" + feedServer.getPort());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are replaced on the active network, and each registered callback is
        // then told that network is available, so listeners check it again.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    public void openPodcast() {
        launch();
        openDrawerEntry("Podcast");
        // Waits for the copied podcast feed's three episodes, and for the list's refresh to end,
        // so item lookups see a settled list.
        waitFor(() -> list().refreshTask == null && SyncTest.shown(list()) == 3);
    }

    public Download download(String title) {
        // Looks the download up by the item's media url; it is null when the tracker has none.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item(title).getMediaUrl());
    }

    public List<String> downloadChoices(String title) {
        // Keeps only the download entries, in the order the menu shows them.
        List<String> choices = menu(title).stream()
                .filter(Arrays.asList("Download", "Pause", "Resume", "Delete download")::contains)
                .collect(Collectors.toList());
        // The dialog is dismissed so the next long press makes a new latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return choices;
    }

    @Test
    public void downloadFetchesTheMediaAndTheDownloadModuleListsIt() {
        openPodcast();
        // The list polls its rows' download state every second while it is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FeedItem episode = item("Episode 2");
        choose("Episode 2", "Download");
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloading: Episode 2: Guineas review", snackbar.getText().toString());
        // The row follows the download until it completes, but not while the list is paused.
        controller.pause();
        waitFor(() -> download("Episode 2").state == Download.STATE_COMPLETED);
        // Three seconds of looper time would cover three polls if polling went on while the list
        // was paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The FeedItem captured before the pause still holds the old state.
        assertNotEquals(Download.STATE_COMPLETED, episode.DownloadState);
        controller.resume();
        waitFor(() -> item("Episode 2").DownloadState == Download.STATE_COMPLETED);
        assertEquals(3072, download("Episode 2").getBytesDownloaded());

        openDrawerEntry("Downloads");
        waitFor(() -> list().refreshTask == null && SyncTest.shown(list()) > 0);
        assertEquals(1, SyncTest.shown(list()));
        // It is the same stored item that was downloaded from the podcast list.
        assertEquals(episode.getFeedItemId(), item("Episode 2").getFeedItemId());
    }

    @Test
    public void menuOffersWhatFitsTheDownloadAndItsChoicesChangeIt() throws Exception {
        // Episode 1 comes from a server that holds the second half until the test lets it go.
        CompletableFuture<Void> hold = new CompletableFuture<>();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Declares 2048 bytes but sends only 1024 before blocking, so the download stays in
            // progress until hold completes.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                hold.join();
                out.write(new byte[1024]);
            }
        });
        slow.start();
        SyncTest.replace(new File(served, "podcast.rss"), feedServer.getPort() + "/episode1",
                slow.getAddress().getPort() + "/episode1");
        openPodcast();
        assertEquals(Arrays.asList("Download"), downloadChoices("Episode 1"));
        choose("Episode 1", "Download");
        waitFor(() -> download("Episode 1") != null && download("Episode 1").state == Download.STATE_DOWNLOADING);
        assertEquals(Arrays.asList("Pause", "Delete download"), downloadChoices("Episode 1"));
        choose("Episode 1", "Pause");
        waitFor(() -> download("Episode 1").state == Download.STATE_STOPPED);
        assertEquals(Arrays.asList("Resume", "Delete download"), downloadChoices("Episode 1"));
        // hold is released before Resume so the resumed request can finish; the first, stalled
        // exchange is freed too.
        hold.complete(null);
        choose("Episode 1", "Resume");
        waitFor(() -> download("Episode 1").state == Download.STATE_COMPLETED);
        assertEquals(Arrays.asList("Delete download"), downloadChoices("Episode 1"));
        choose("Episode 1", "Delete download");
        // Deleting removes the tracker's record, so download then returns null.
        waitFor(() -> download("Episode 1") == null);
        slow.stop(0);

        // With podcast downloads forbidden, the menu offers none of it.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        // The setting is read when the menu opens, so changing it needs no relaunch.
        assertEquals(Collections.emptyList(), downloadChoices("Episode 3"));
    }
}
