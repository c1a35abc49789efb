/*
 * Drives the main activity through its start, the module drawer, a search intent and Back
 * handling. Each test calls launch() first and then reads the list in front through list(). list()
 * is called again after every navigation because a drawer entry puts a new fragment in front, so a
 * fragment kept from before would be out of date.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.feeditem.context.AppEnums.DisplayType;
import app.feeditem.ui.FeedItemListFragment;
import app.feeditem.ui.TabHostFragment;

/** The start, the drawer of modules and Back. */
public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsFirstModuleWithSyncedItemsAndDrawerCounts() {
        launch();
        // Waits for more than one row, because the tests read feed items from position 1 on.
        waitFor(() -> list().adapter != null && list().adapter.getItemCount() > 1);
        assertEquals("Racing News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(DisplayType.Module, list().displayType);
        // The last row belongs to the first module's feed, which shows that the module's feeds
        // were synced at start.
        assertEquals("Racing News", list().adapter.getItem(list().adapter.getItemCount() - 1).getFeed().getTitle());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer has one "All items" entry plus one entry for each module.
        assertEquals(1 + app.metadata.MetadataModules.size(), drawer.getCount());
        assertEquals("All items", drawer.getItemAtPosition(0));
        // A module entry carries its unread count in parentheses, for example "Racing News (6)".
        assertTrue(drawer.getItemAtPosition(1).toString().matches("Racing News \\(\\d+\\)"));
    }

    @Test
    public void drawerOpensModulesAndForumTabsAndReopensTheModuleInFront() {
        launch();
        FeedItemListFragment first = list();
        // Opening the module that is already in front still replaces the list with a new fragment.
        openDrawerEntry("Racing News");
        assertNotSame(first, list());
        openDrawerEntry("All items");
        assertEquals(DisplayType.All, list().displayType);
        // Forum brings a tab host with two tabs and shows the tab frame, and the next plain module
        // entry hides that frame again.
        openDrawerEntry("Forum");
        Fragment forum = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertTrue(forum instanceof TabHostFragment);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        openDrawerEntry("Results");
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void searchIntentFromTheSearchDialogSearchesInTheListInFront() {
        launch();
        // newIntent hands ACTION_SEARCH to the running activity, as the search dialog would.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Gold Cup"));
        // Waits for both the switch to search mode and the end of the refresh task, so that the
        // adapter holds the results.
        waitFor(() -> list().displayType == DisplayType.Search && list().refreshTask == null);
        assertEquals("Gold Cup", list().searchTerm);
        assertEquals("Favourite wins the Gold Cup", list().adapter.getItem(1).getTitle());
    }

    @Test
    public void backHidesTheSheetFirstAndClosesTheDrawer() {
        launch();
        waitFor(() -> list().adapter != null && list().adapter.getItemCount() > 1);
        // Opening an item shows the bottom sheet, which the first Back must hide without finishing
        // the activity.
        list().openFeedItem(list().adapter.getItemCount() - 1);
        activity.onBackPressed();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheet.getState());
        assertFalse(activity.isFinishing());
        // false opens the drawer without animation, so it is open before the next Back.
        activity.drawerLayout.openDrawer(android.view.Gravity.START, false);
        activity.onBackPressed();
        assertFalse(activity.isOverlayShown());
        assertFalse(activity.isFinishing());
    }
}
