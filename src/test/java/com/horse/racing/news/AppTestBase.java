package com.horse.racing.news;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.horse.racing.news.stubs.FeedServer;
import com.google.android.material.tabs.TabLayout;
import com.horse.racing.news.stubs.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.common.BackgroundTask;
import app.feeditem.ui.FeedItemListFragment;
import app.forum.account.AccountFragment;

/**
 * Starts the feed and forum stand-ins on ports of their own, points the shipped metadata at them
 * and launches MainActivity as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The forum module's id in the shipped metadata. */
    public static final long FORUM = 8;
    public ApplicationContext app;
    public FeedServer feedServer;
    public ForumServer forumServer;
    /**
     * Kept so tests can pause and resume the activity.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** The folder the feed stand-in serves; a test may serve a copy that it changes. */
    public File feedDir() {
        return new File("stubs/servers/feeds");
    }

    @Before
    public void startServers() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so the tests never clash on 8321 or 8322.
        feedServer = new FeedServer(feedDir(), 0).start();
        forumServer = new ForumServer(new File("stubs/servers/forum.json"), 0).start();
        for (MetadataModuleFeed feed : app.metadata.MetadataModuleFeeds) {
            feed.Link = feed.Link.replace("localhost:8321", "localhost:" + feedServer.getPort());
        }
        for (MetadataModule module : app.metadata.MetadataModules) {
            // Modules without JsonData are skipped, and data that names no forum port is left
            // unchanged by the replace.
            if (module.JsonData != null) {
                module.JsonData = module.JsonData.replace("localhost:8322", "localhost:" + forumServer.getPort());
            }
        }
    }

    @After
    public void stopServers() {
        feedServer.stop();
        forumServer.stop();
    }

    /** Starts MainActivity and waits for its first sync to end. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A status of 0 is taken as the end of the sync.
        waitFor(() -> app.getSyncStatus() == 0);
        return activity;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, because idleFor moves only Robolectric's clock while
        // background threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before the first check, so even a condition that is already true
            // lets 50 ms of posted work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short real pause lets background threads progress between looper rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Chooses the drawer entry whose label starts with the text. */
    public void openDrawerEntry(String label) {
        ListView list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getCount(); i++) {
            // The first entry whose label starts with the text wins.
            if (list.getItemAtPosition(i).toString().startsWith(label)) {
                // No view is passed; the list's click listener gets the same value for position
                // and id.
                list.performItemClick(null, i, i);
                // Idling here lets the content switch the click posts run before the caller looks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** The list in the content frame. */
    public FeedItemListFragment list() {
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Stores items in the feed, a minute apart, the first the newest. A title may end in ":" and
     * flags: "r" stores it read, "s" starred. Items of the podcast feed (4) get an enclosure.
     */
    public List<FeedItem> add(long feedId, String... titles) {
        Feed feed = new Feed();
        feed.FeedId = feedId;
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Appending ":" and keeping empty parts guarantees a flags part. "Oaks" becomes
            // ["Oaks", ""] and "Oaks:rs" becomes ["Oaks", "rs", ""], so a title itself must hold
            // no colon.
            String[] titleAndFlags = (titles[i] + ":").split(":", -1);
            FeedItem item = new FeedItem();
            // The title is also used as the Guid.
            item.Guid = item.Title = titleAndFlags[0];
            // Item 0 is at 1700000000000 ms, item 1 one minute earlier at 1699999940000, and so
            // on.
            item.PubDate = new Date(1700000000000L - i * 60000L);
            item.IsRead = titleAndFlags[1].contains("r");
            item.IsStar = titleAndFlags[1].contains("s");
            // The links on port 1 only give the podcast items an enclosure.
            item.EnclosureLink = feedId == 4 ? "http://localhost:1/" + i + ".mp3" : null;
            item.EnclosureDuration = feedId == 4 ? 100 : null;
            items.add(item);
        }
        // Items are stored directly through the database, skipping syncFeed's preparation and
        // flags.
        app.database.addFeedItems(feed, items);
        return items;
    }

    /** The item of the list in front whose title starts with the text. */
    public FeedItem item(String title) {
        // Null slots in the adapter are skipped, and get throws if no title matches.
        return list().adapter.getItems().stream()
                .filter(item -> item != null && item.getTitle().startsWith(title)).findFirst().get();
    }

    /** That item's row, scrolled into view. */
    public View row(String title) {
        int position = list().adapter.getItems().indexOf(item(title));
        // Scrolling and then idling lets the row be laid out so it has a view holder.
        list().recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the item's row and returns the texts of its menu. */
    public List<String> menu(String title) {
        row(title).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rows are read from the dialog the long press opened.
        return menuRows().stream().map(row -> row.getText().toString()).collect(Collectors.toList());
    }

    public static List<TextView> menuRows() {
        // The touchable text views of the most recent dialog are the menu rows.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables().stream()
                .filter(view -> view instanceof TextView).map(view -> (TextView) view).collect(Collectors.toList());
    }

    /** Long-presses the item's row and chooses from its menu. */
    public void choose(String title, String choice) {
        menu(title);
        // Matches the exact text, unlike item's prefix match.
        menuRows().stream().filter(row -> row.getText().toString().equals(choice)).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean done(BackgroundTask<?, ?, ?> task) {
        // A null task counts as not done.
        return task != null && task.getStatus() == BackgroundTask.Status.FINISHED;
    }

    /** The forum module's tabs, in the content frame. */
    public Fragment forumTabs() {
        // Uses the same tag as list, but is cast only to Fragment because the forum module puts
        // its tabs there.
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** Opens the forum module's account tab (launching first) and waits for its cards. */
    public AccountFragment openAccount() {
        if (activity == null) {
            launch();
        }
        openDrawerEntry("Forum");
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).select();
        // Idling lets selecting tab 1, the account tab, show its fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // The tab's fragment lives in the tabs fragment's child manager.
        AccountFragment account = (AccountFragment) forumTabs().getChildFragmentManager().findFragmentById(R.id.tab_host_frame);
        // Returns only after the account's load task has finished.
        waitFor(() -> done(account.loadTask));
        return account;
    }

    /** Stores alice's user name and the password, as a sign-in does. */
    public void storeCredentials(String password) {
        // Both values are stored against the session of module FORUM.
        app.preferences.setForumUserName(app.forumManager.getSession(FORUM), "alice");
        app.preferences.setForumPassword(app.forumManager.getSession(FORUM), password);
    }

    /** The colour in the middle of a menu item's icon, drawn (with native graphics). */
    public static int iconColour(MenuItem item) {
        Drawable icon = item.getIcon();
        // The icon is drawn at its intrinsic size; an icon without one would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
