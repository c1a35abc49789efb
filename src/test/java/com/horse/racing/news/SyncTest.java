/*
 * Checks syncing and live preview against feeds served from a temporary copy, so a test can append
 * entries to the served files with replace() and then pull to refresh. feedDir() is overridden to
 * give the base a fresh copy each time and to keep it in served. The edits therefore never reach
 * stubs/servers/feeds. shown() counts the non-null rows of a list, which is the number of feed
 * items the tests compare.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import app.feeditem.ui.FeedItemListFragment;

public class SyncTest extends AppTestBase {
    public File served;

    @Override
    public File feedDir() {
        // Each call makes a new copy, and served always points to the latest one.
        served = copyFeeds();
        return served;
    }

    public static File copyFeeds() {
        try {
            File copy = Files.createTempDirectory("feeds").toFile();
            // The path is relative, so it resolves against the working directory the tests run in.
            for (File file : new File("stubs/servers/feeds").listFiles()) {
                Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
            }
            return copy;
        } catch (Exception ex) {
            // Wraps the checked exceptions so that feedDir(), which declares none, can call this.
            throw new RuntimeException(ex);
        }
    }

    public static void replace(File file, String text, String by) throws Exception {
        // Reads the whole file as UTF-8 and replaces every occurrence. "</channel>" appears once
        // in an RSS file, so exactly one item is added just before it.
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), content.replace(text, by).getBytes(StandardCharsets.UTF_8));
    }

    public static long shown(FeedItemListFragment list) {
        // A missing adapter or item list counts as 0, so waitFor can poll before the list has
        // loaded.
        return list.adapter == null || list.adapter.getItems() == null ? 0
                : list.adapter.getItems().stream().filter(Objects::nonNull).count();
    }

    @Test
    public void pullToRefreshInFeedModuleSyncsThatModuleOnce() throws Exception {
        launch();
        // The first module starts with 6 items.
        waitFor(() -> shown(list()) == 6);
        // racing.rss belongs to the module in front, but results.atom does not. It gets a fifth
        // entry that must not be fetched by this pull.
        replace(new File(served, "racing.rss"), "</channel>", "<item><title>Late</title><guid>7</guid></item></channel>");
        replace(new File(served, "results.atom"), "</feed>", "<entry><title>Late</title><id>5</id></entry></feed>");
        list().onRefresh();
        waitFor(() -> app.getSyncStatus() == 0 && shown(list()) == 7);
        list().onRefresh();
        waitFor(() -> app.getSyncStatus() == 0 && list().refreshTask == null);
        // 7, not 8: the second pull stored no copy of the Late item (guid 7).
        assertEquals(7, app.database.getFeedItemsByModule(1L, 100, 0).size());
        // Only the module's feeds were fetched.
        assertEquals(4, app.database.getFeedItemsByModule(2L, 100, 0).size());
    }

    @Test
    public void pullToRefreshElsewhereStartsOneFullSyncAndTheListFollowsIt() throws Exception {
        launch();
        openDrawerEntry("All items");
        // All items gathers every module, 16 items at first.
        waitFor(() -> shown(list()) == 16);
        replace(new File(served, "results.atom"), "</feed>", "<entry><title>Late</title><id>5</id></entry></feed>");
        // The sync thread is held, so the sync is still running at the second pull.
        CountDownLatch hold = new CountDownLatch(1);
        // This task is queued ahead of the sync and blocks until hold.countDown(), so the sync is
        // held before it can store anything.
        app.syncManager.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        });
        list().onRefresh();
        // A pull outside a feed module starts a full sync and says so with a toast.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        list().onRefresh();
        // Status stays 1 because the second pull starts no second sync while the first is still
        // running.
        assertEquals(1, app.getSyncStatus());
        waitFor(() -> list().refreshTask == null);
        // The list's refresh ends without new rows because the sync is still held.
        assertEquals(16, shown(list()));
        hold.countDown();
        // After the release, the 17th item appears with no further pull, because the list follows
        // the running sync.
        waitFor(() -> shown(list()) == 17);
    }

    /**
     * Builds a Preview list pointed at the served file and puts it in front under the same tag the
     * activity uses. It then waits until the fragment is resumed and its fetch is done.
     */
    public FeedItemListFragment preview(String file) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", "http://localhost:" + feedServer.getPort() + "/" + file);
        args.putString("PreviewTitle", "Preview of " + file);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commit();
        waitFor(() -> fragment.isResumed() && fragment.refreshTask == null);
        return fragment;
    }

    @Test
    public void previewListsRssAtomAndRdfFeedsFetchedLive() {
        launch();
        // Each row gives the file, the expected item count and the title at position 1.
        String[][] feeds = { { "racing.rss", "6", "Favourite wins the Gold Cup" },
                { "results.atom", "4", "Ascot 2:30 result" }, { "breeding.rdf", "3", "Foal crop up this spring" } };
        for (String[] feed : feeds) {
            FeedItemListFragment fragment = preview(feed[0]);
            assertEquals(Long.parseLong(feed[1]), shown(fragment));
            assertEquals(feed[2], fragment.adapter.getItem(1).getTitle());
            assertEquals("Preview of " + feed[0], activity.toolbar.getTitle().toString());
            // Preview lists hide "mark all read", since their items are not stored.
            assertFalse(activity.toolbar.getMenu().findItem(R.id.menu_mark_all_read).isVisible());
        }
        // Images from a media thumbnail and from the text.
        FeedItemListFragment racing = preview("racing.rss");
        // These links are copied from the feed text as written, not built from feedServer's port.
        assertEquals("http://localhost:8321/goldcup.png", racing.adapter.getItem(1).ImageLink);
        assertEquals("http://localhost:8321/jockey.png", racing.adapter.getItems().stream()
                .filter(item -> item != null && item.getTitle().startsWith("Jockey")).findFirst().get().ImageLink);
        // Tapping a preview row opens it and changes nothing stored.
        Map<Long, Integer> unread = app.database.getUnreadCounts();
        // Finds the row by feed item id 1 rather than by a fixed position.
        racing.openFeedItem(racing.adapter.getItems().indexOf(racing.adapter.getItems().stream()
                .filter(item -> item != null && item.getFeedItemId() == 1).findFirst().get()));
        assertEquals("Going turns soft at Ascot", ((TextView) activity.findViewById(R.id.sheet_title)).getText().toString());
        assertEquals(unread, app.database.getUnreadCounts());
        assertEquals(Integer.valueOf(3723), preview("podcast.rss").adapter.getItem(1).getEnclosureDuration());
        FeedItemListFragment page = preview("page.html");
        // An HTML page gives no items, so the empty view shows.
        assertEquals(0, shown(page));
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
    }
}
