/*
 * Runs as a Robolectric test so the whole app starts inside the JVM. It builds MainActivity and
 * drives the main looper until the first sync has filled the list. It then prints the toolbar
 * title, the drawer entries and the row titles, and draws the window to a PNG. The servers are
 * stopped in finally even when a step fails.
 */
package com.horse.racing.news;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.horse.racing.news.stubs.FeedServer;
import com.horse.racing.news.stubs.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the feed and forum stand-ins on the ports the shipped metadata names, launches
 * MainActivity under Robolectric, lets the first sync finish, prints what the screen shows and
 * saves it as target/screenshot.png. Run by build/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {
    @Test
    public void start() throws Exception {
        // The ports are fixed, unlike in AppTestBase, because nothing here rewrites the metadata
        // links.
        FeedServer feeds = new FeedServer(new File("stubs/servers/feeds"), 8321).start();
        ForumServer forum = new ForumServer(new File("stubs/servers/forum.json"), 8322).start();
        try {
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            // setup takes the activity through create, start and resume, and the loop below waits
            // for the sync that follows.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView rows = null;
            // Runs at most 300 rounds of 100 ms looper time and stops once no sync is running and
            // the list has two rows. The list is looked up again each round because it may not
            // exist at first.
            for (int i = 0; i < 300 && (app.getSyncStatus() != 0 || rows == null || rows.getChildCount() < 2); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The real sleep gives the background threads time to work, since idleFor moves
                // only the looper's clock.
                Thread.sleep(20);
                rows = activity.findViewById(R.id.feeditem_recycler);
            }
            for (int i = 0; i < 20; i++) { // the rows' images load
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            ListView drawer = activity.findViewById(R.id.drawer_list);
            for (int i = 0; i < drawer.getCount(); i++) {
                System.out.println("Drawer: " + drawer.getItemAtPosition(i));
            }
            // rows may still be null if the wait ran out, hence the guard.
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(R.id.feeditem_title);
                if (title != null) {
                    System.out.println("Row: " + title.getText());
                }
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap is sized from the laid-out window, whose size the w411dp-h731dp
            // qualifiers fix.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap)); // the first draw starts the images' fade-in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The second draw comes after a second of looper time, so it catches the images fully
            // faded in.
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, because FileOutputStream does not create
            // folders.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            feeds.stop();
            forum.stop();
        }
    }
}
