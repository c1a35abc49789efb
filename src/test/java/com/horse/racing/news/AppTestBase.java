package com.horse.racing.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.horse.racing.news.stubs.FeedServer;
import com.horse.racing.news.stubs.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.feeditem.ui.FeedItemListFragment;

/**
 * Starts the feed and forum stand-ins on ports of their own, points the shipped metadata at them
 * and launches MainActivity as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public ApplicationContext app;
    public FeedServer feedServer;
    public ForumServer forumServer;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** The folder the feed stand-in serves; a test may serve a copy that it changes. */
    public File feedDir() {
        return new File("stubs/servers/feeds");
    }

    @Before
    public void startServers() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        feedServer = new FeedServer(feedDir(), 0).start();
        forumServer = new ForumServer(new File("stubs/servers/forum.json"), 0).start();
        for (MetadataModuleFeed feed : app.metadata.MetadataModuleFeeds) {
            feed.Link = feed.Link.replace("localhost:8321", "localhost:" + feedServer.getPort());
        }
        for (MetadataModule module : app.metadata.MetadataModules) {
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
        waitFor(() -> app.getSyncStatus() == 0);
        return activity;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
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
            if (list.getItemAtPosition(i).toString().startsWith(label)) {
                list.performItemClick(null, i, i);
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
}
