/*
 * Tests the feed item actions of MainActivity against the app's database. Each test launches the
 * app, adds items to modules by id, opens a drawer entry and waits through idle until the list
 * fragment has an adapter and no refresh or page load is running. Actions go through a row's
 * choices, the overflow menu, confirm dialogs and the snackbar's undo. Results are checked both in
 * the rows shown and in database rows read back through stored. A title suffix of :r marks an item
 * read and :s marks it starred, as the deletions below bear out.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import app.common.BackgroundTask;
import app.feeditem.ui.FeedItemListFragment;

/** The item and list actions, and paging, run from MainActivity. */
public class ItemActionsTest extends AppTestBase {
    /**
     * JUnit makes a new folder for each test and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An empty folder: the start's sync adds nothing. */
    @Override
    public File feedDir() {
        // Each test gets its own empty folder, so the only items are those the test adds.
        return tmp.getRoot();
    }

    FeedItem stored(FeedItem item) {
        // The item is read back from the database, so flags changed by an action show even though
        // the object passed in is not updated.
        return app.database.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    boolean idle(FeedItemListFragment list) {
        // A finished refresh clears refreshTask, but a finished page load is kept, so the two are
        // tested differently; a null list also reads as not idle while fragments are swapped.
        return list != null && list.adapter != null && list.refreshTask == null && (list.loadMoreTask == null
                || list.loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED);
    }

    /** Opens the drawer entry and waits for its list. */
    FeedItemListFragment open(String entry) {
        openDrawerEntry(entry);
        // list() is called on every poll, because opening an entry replaces the fragment.
        waitFor(() -> idle(list()));
        return list();
    }

    /** The titles the list shows, in order. */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list().adapter.getItems()) {
            // Null entries are ad slots, so they are left out and only real items' titles are
            // returned.
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /** Opens the overflow menu (which prepares it) and returns its item. */
    MenuItem menuItem(int id) {
        // Showing the overflow makes the toolbar prepare its menu, which sets the items'
        // visibility that callers check.
        activity.toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.toolbar.getMenu().findItem(id);
    }

    /** Chooses a shown item of the options menu as a tap does. */
    void option(int id) {
        // An option that is hidden fails the test here instead of being run as though a user could
        // reach it.
        assertTrue(menuItem(id).isVisible());
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The confirm button of the SweetAlertDialog shown most recently is pressed, which the
     * delete-all options ask for.
     */
    void confirm() {
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // With no snackbar this returns an empty string, so wait conditions can compare it without
        // a null check.
        return text == null ? "" : text.getText().toString();
    }

    void undo() {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void togglesChangeRowAndDatabase() {
        // With MarkUnreadOnStar on, starring an item also marks it unread; T0 starts read, so both
        // flags change.
        app.getSharedPreferences("settings", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        launch();
        FeedItem item = add(1, "T0:r").get(0);
        FeedItem episode = add(4, "E0").get(0);
        open("Racing News");
        // Unread titles use the theme title colour, so the row's colour shows the read state.
        int unread = activity.getResources().getColor(R.color.theme_light_title);
        choose("T0", activity.getString(R.string.toggle_star));
        waitFor(() -> stored(item).IsStar && !stored(item).IsRead);
        // After the star the row shows the unread colour and its star icon.
        assertEquals(unread, ((TextView) row("T0").findViewById(R.id.feeditem_title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row("T0").findViewById(R.id.feeditem_star).getVisibility());
        choose("T0", activity.getString(R.string.toggle_read));
        waitFor(() -> stored(item).IsRead);
        // Marking the item read changes the title colour from the unread one.
        assertNotEquals(unread, ((TextView) row("T0").findViewById(R.id.feeditem_title)).getCurrentTextColor());

        open("Podcast");
        choose("E0", activity.getString(R.string.toggle_played));
        // Toggling played on a podcast episode marks it read and sets its stored position to 100.
        waitFor(() -> stored(episode).IsRead && Integer.valueOf(100).equals(stored(episode).EnclosureCurrentPosition));
    }

    @Test
    public void deleteOneAndUndoUnlessTheFeedForbidsIt() {
        launch();
        List<FeedItem> items = add(1, "D0", "D1", "D2");
        // Module 3 is shown as Breeding, whose feed does not allow deleting.
        add(3, "B0");
        open("Racing News");
        choose("D1", activity.getString(R.string.delete));
        // Deleting sets IsDeleted on the row rather than removing it, which lets undo bring it
        // back.
        waitFor(() -> !titles().contains("D1") && snackbar().equals("1 deleted") && stored(items.get(1)).IsDeleted);
        undo();
        waitFor(() -> titles().contains("D1") && !stored(items.get(1)).IsDeleted);
        open("Breeding");
        // The Breeding item's choices have no delete entry.
        assertFalse(menu("B0").contains(activity.getString(R.string.delete)));
    }

    @Test
    public void deleteAllAndDeleteAllReadSkipStarredAndUnread() {
        launch();
        // D0 and D3 are read, D1 is read and starred, and D2 is unread.
        add(1, "D0:r", "D1:rs", "D2", "D3:r");
        open("Racing News");
        option(R.id.menu_deleteallread);
        confirm();
        // Delete all read removes D0 and D3, 2 items, and keeps D1 because it is starred.
        waitFor(() -> snackbar().equals("2 deleted") && titles().equals(List.of("D1", "D2")));
        undo();
        waitFor(() -> titles().size() == 4);
        option(R.id.menu_delete_all);
        confirm();
        // Delete all removes D0, D2 and D3, 3 items, and again keeps the starred D1.
        waitFor(() -> snackbar().equals("3 deleted") && titles().equals(List.of("D1")));
        undo();
        waitFor(() -> titles().size() == 4);
        // After the undo only D2 is unread, so the drawer row shows a count of 1.
        assertEquals("Racing News (1)", ((ListView) activity.findViewById(R.id.drawer_list)).getItemAtPosition(1));
    }

    @Test
    public void markAllReadByModuleQueryAndLoadedItems() {
        launch();
        List<FeedItem> news = add(1, "N0", "N1:s");
        List<FeedItem> results = add(2, "R0", "R1:s");
        FeedItem breeding = add(3, "B0").get(0);
        open("Racing News");
        // With ConfirmMarkAllRead at its default, the option asks first and the positive button
        // goes ahead.
        option(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored(news.get(0)).IsRead && stored(news.get(1)).IsRead);
        // With nothing unread left, the drawer row shows the name with no count.
        assertEquals("Racing News", ((ListView) activity.findViewById(R.id.drawer_list)).getItemAtPosition(1));
        // Marking a module read leaves the other modules' items untouched.
        assertFalse(stored(results.get(0)).IsRead);

        // Turning the confirm setting off makes the option act at once, with no dialog.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        // In the Starred list only the starred R1 is marked read; R0 in the same module is not.
        open("Starred");
        option(R.id.menu_mark_all_read);
        waitFor(() -> stored(results.get(1)).IsRead);
        assertFalse(stored(results.get(0)).IsRead);
        // The All items list marks items from every module read.
        open("All items");
        option(R.id.menu_mark_all_read);
        waitFor(() -> stored(results.get(0)).IsRead && stored(breeding).IsRead);
    }

    @Test
    public void hideReadAndShowRead() {
        launch();
        add(1, "H0:r", "H1");
        open("Racing News");
        option(R.id.menu_hide_read);
        // Hiding read items reloads the list without H0.
        waitFor(() -> idle(list()) && titles().equals(List.of("H1")));
        // While read items are hidden, the hide option is replaced by show read.
        assertFalse(menuItem(R.id.menu_hide_read).isVisible());
        option(R.id.menu_show_read);
        waitFor(() -> idle(list()) && titles().equals(List.of("H0", "H1")));
    }

    @Test
    public void sortByAndLayoutChoiceThatTheNextListKeeps() {
        launch();
        add(1, "S0", "S1", "S2");
        open("Racing News");
        option(R.id.menu_sortby);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second sort choice puts the newest added first, so S2 leads.
        choices.performItemClick(choices, 1, 1);
        waitFor(() -> idle(list()) && titles().equals(List.of("S2", "S1", "S0")));

        option(R.id.menu_layout);
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list starts with the first layout choice checked.
        assertEquals(0, choices.getCheckedItemPosition());
        // The third layout choice gives a grid of 3 columns.
        choices.performItemClick(choices, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        open("Racing News");
        // The choice is kept on the module as GRID, so the next list opened for it uses 3 columns
        // again.
        assertEquals("GRID", list().module.getLayout());
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void gotoChannelOnlyInGroupsAndQueriesOpensTheFeedsModule() {
        launch();
        add(2, "G0");
        // In the feed's own list the item has no go-to-channel choice.
        open("Results");
        assertFalse(menu("G0").contains(activity.getString(R.string.goto_channel)));
        // From the group, going to the channel opens the list of module 2 with the item in it.
        open("Racing & Results");
        choose("G0", activity.getString(R.string.goto_channel));
        waitFor(() -> list() != null && Long.valueOf(2).equals(list().moduleId) && idle(list()));
        assertEquals(List.of("G0"), titles());
    }

    @Test
    public void scrollingPagesUntilAShortPageKeepingAdSpacing() {
        launch();
        // 120 items at 50 per page load as pages of 50, 50 and a short 20.
        add(1, IntStream.range(0, 120).mapToObj(i -> "P" + i).toArray(String[]::new));
        FeedItemListFragment list = open("Racing News");
        // The first page holds 50 items.
        assertEquals(50, titles().size());
        // Back from a search shows the list again without a reload; paging goes on after its rows.
        list.onQueryTextSubmit("P1");
        // Searching replaces the list fragment, so the wait is for a different one to become idle.
        waitFor(() -> list() != list && idle(list()));
        activity.onBackPressed();
        // Back brings back the same fragment instance, which resumes without a reload.
        waitFor(() -> list() == list && list.isResumed());
        assertEquals(50, titles().size());
        // Each pass scrolls to the last row and waits until the list has grown or says there is
        // nothing more, so a load that adds nothing cannot loop forever.
        while (!list.noMoreItems) {
            int count = list.adapter.getItemCount();
            list.recyclerView.scrollToPosition(count - 1);
            waitFor(() -> idle(list) && (list.adapter.getItemCount() > count || list.noMoreItems));
        }
        // All 120 items end up in their original order, with none repeated or lost across the
        // pages.
        assertEquals(IntStream.range(0, 120).mapToObj(i -> "P" + i).collect(Collectors.toList()), titles());
        // Slots (nulls after the header) stay 10 items apart across the pages.
        int last = 0;
        List<FeedItem> items = list.adapter.getItems();
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i) == null) {
                // The first slot sits at index 2, and each later one 11 places on (10 items and a
                // slot), as in 2, 13, 24.
                assertEquals(last == 0 ? 2 : last + 11, i);
                last = i;
            }
        }
        // The last slot falls within 12 places of the end, so the spacing holds on the last, short
        // page too.
        assertTrue(last > items.size() - 12);
    }
}
