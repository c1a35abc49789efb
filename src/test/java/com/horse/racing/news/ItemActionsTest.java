package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.common.BackgroundTask;
import app.feeditem.helper.TextHelper;
import app.feeditem.ui.FeedItemListFragment;

/** Issue 4's item and list actions, and issue 3's paging, run from MainActivity. */
public class ItemActionsTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An empty folder: the start's sync adds nothing. */
    @Override
    public File feedDir() {
        return tmp.getRoot();
    }

    Module module(String type) {
        for (Module module : app.database.getModules()) {
            if (type.equals(module.getType())) {
                return module;
            }
        }
        throw new AssertionError(type);
    }

    /** The feed with that id, or else the first feed of the module with that id. */
    Feed feed(Long feedId, Long moduleId) {
        for (Feed feed : app.database.getFeeds()) {
            if (feed.getFeedId().equals(feedId) || feed.getModuleId().equals(moduleId)) {
                return feed;
            }
        }
        throw new AssertionError(feedId);
    }

    /** Stores items titled prefix + index, newest first; "r" in flags marks read, "s" starred. */
    List<FeedItem> add(Feed feed, String prefix, String... flags) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < flags.length; i++) {
            FeedItem item = new FeedItem();
            item.Guid = item.Title = prefix + i;
            item.PubDate = new Date(1700000000000L - i * 60000L);
            item.IsRead = flags[i].contains("r");
            item.IsStar = flags[i].contains("s");
            items.add(item);
        }
        app.database.addFeedItems(feed, items);
        return items;
    }

    FeedItem stored(FeedItem item) {
        return app.database.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    boolean idle(FeedItemListFragment list) {
        return list != null && list.adapter != null && list.refreshTask == null && (list.loadMoreTask == null
                || list.loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED);
    }

    /** Opens the module's drawer entry (null: all items) and waits for its list. */
    FeedItemListFragment open(Module module) {
        openDrawerEntry(module == null ? activity.getString(R.string.all_items)
                : TextHelper.localize(app, module.getName()));
        waitFor(() -> idle(list()));
        return list();
    }

    /** The titles the list shows, in order. */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list().adapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    View row(String title) {
        List<FeedItem> items = list().adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && title.equals(items.get(i).getTitle())) {
                list().recyclerView.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list().recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(title);
    }

    /** Long-presses the row and returns the texts of its menu. */
    List<String> itemMenu(String title) {
        row(title).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Long-presses the row and chooses from its menu. */
    void choose(String title, String label) {
        itemMenu(title);
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>(), label);
    }

    static void texts(View view, List<String> texts, String click) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (((TextView) view).getText().toString().equals(click)) {
                view.performClick();
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts, click);
            }
        }
    }

    /** Chooses an item of the options menu as a tap does. */
    void option(int id) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.toolbar.getMenu().findItem(id).isVisible());
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void confirm() {
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    void undo() {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void togglesChangeRowAndDatabase() {
        app.getSharedPreferences("settings", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        launch();
        Module media = module("Media");
        List<FeedItem> items = new ArrayList<>();
        FeedItem episode = new FeedItem();
        episode.Guid = episode.Title = "E0";
        episode.EnclosureLink = "http://localhost:1/e0.mp3";
        episode.EnclosureDuration = 100;
        items.add(episode);
        app.database.addFeedItems(feed(null, media.getModuleId()), items);
        FeedItem item = add(feed(null, media.getModuleId()), "T", "r").get(0);
        open(media);
        int unread = activity.getResources().getColor(R.color.theme_light_title);

        choose("T0", activity.getString(R.string.toggle_star));
        waitFor(() -> stored(item).IsStar && !stored(item).IsRead);
        TextView title = row("T0").findViewById(R.id.feeditem_title);
        assertEquals(unread, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, row("T0").findViewById(R.id.feeditem_star).getVisibility());

        choose("T0", activity.getString(R.string.toggle_read));
        waitFor(() -> stored(item).IsRead);
        assertFalse(unread == ((TextView) row("T0").findViewById(R.id.feeditem_title)).getCurrentTextColor());

        choose("E0", activity.getString(R.string.toggle_played));
        waitFor(() -> stored(episode).IsRead && stored(episode).EnclosureCurrentPosition == 100);
    }

    @Test
    public void deleteOneAndUndo() {
        launch();
        Module module = module("Feed");
        Feed feed = feed(null, module.getModuleId());
        List<FeedItem> items = add(feed, "D", "", "", "");
        open(module);
        choose("D1", activity.getString(R.string.delete));
        waitFor(() -> !titles().contains("D1") && snackbar().equals("1 deleted") && stored(items.get(1)).IsDeleted);
        undo();
        waitFor(() -> titles().contains("D1") && !stored(items.get(1)).IsDeleted);

        for (MetadataModuleFeed metadataFeed : app.metadata.MetadataModuleFeeds) {
            if (metadataFeed.Guid.equals(feed.getGuid())) {
                metadataFeed.IsAllowDelete = false;
            }
        }
        list().refreshAll();
        waitFor(() -> idle(list()));
        assertFalse(itemMenu("D0").contains(activity.getString(R.string.delete)));
    }

    @Test
    public void deleteAllAndDeleteAllReadSkipStarredAndUnread() {
        launch();
        Module module = module("Feed");
        add(feed(null, module.getModuleId()), "D", "r", "rs", "", "r");
        open(module);
        option(R.id.menu_deleteallread);
        confirm();
        waitFor(() -> snackbar().equals("2 deleted") && titles().equals(List.of("D1", "D2")));
        undo();
        waitFor(() -> titles().size() == 4);
        option(R.id.menu_delete_all);
        confirm();
        waitFor(() -> snackbar().equals("3 deleted") && titles().equals(List.of("D1")));
        undo();
        waitFor(() -> titles().size() == 4);
    }

    @Test
    public void markAllReadByModuleAndByLoadedItems() {
        launch();
        Module module = module("Feed");
        List<FeedItem> items = add(feed(null, module.getModuleId()), "M", "", "");
        open(module);
        option(R.id.menu_mark_all_read);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored(items.get(0)).IsRead && stored(items.get(1)).IsRead);
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            assertFalse(drawer.getItemAtPosition(i).toString().endsWith(")"));
        }

        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedItem other = add(feed(null, module.getModuleId()), "N", "").get(0);
        open(null);
        option(R.id.menu_mark_all_read);
        waitFor(() -> stored(other).IsRead);
    }

    @Test
    public void hideReadAndShowRead() {
        launch();
        Module module = module("Feed");
        add(feed(null, module.getModuleId()), "H", "r", "");
        open(module);
        option(R.id.menu_hide_read);
        waitFor(() -> idle(list()) && titles().equals(List.of("H1")));
        assertFalse(activity.toolbar.getMenu().findItem(R.id.menu_hide_read).isVisible());
        option(R.id.menu_show_read);
        waitFor(() -> idle(list()) && titles().equals(List.of("H0", "H1")));
    }

    @Test
    public void sortByAndLayoutChoice() {
        launch();
        Module module = module("Feed");
        add(feed(null, module.getModuleId()), "S", "", "", "");
        open(module);
        option(R.id.menu_sortby);
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices, 1, 1);
        waitFor(() -> idle(list()) && titles().equals(List.of("S2", "S1", "S0")));

        option(R.id.menu_layout);
        choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(0, choices.getCheckedItemPosition());
        choices.performItemClick(choices, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        open(module);
        assertEquals("GRID", list().module.getLayout());
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void gotoChannelOnlyInGroupsOpensTheFeedsModule() {
        launch();
        Module group = module("FeedGroup");
        long feedId = new com.google.gson.Gson().fromJson(group.getJsonData(),
                app.feeditem.model.FeedGroupData.class).feedIds.get(0);
        Feed feed = feed(feedId, null);
        add(feed, "G", "");
        open(app.database.getModule(feed.getModuleId()));
        assertFalse(itemMenu("G0").contains(activity.getString(R.string.goto_channel)));
        open(group);
        choose("G0", activity.getString(R.string.goto_channel));
        waitFor(() -> list() != null && feed.getModuleId().equals(list().moduleId) && idle(list()));
        assertEquals(List.of("G0"), titles());
    }

    @Test
    public void scrollingPagesUntilAShortPageKeepingAdSpacing() {
        launch();
        Module module = module("Feed");
        add(feed(null, module.getModuleId()), "P", Collections.nCopies(120, "").toArray(new String[0]));
        FeedItemListFragment list = open(module);
        assertEquals(50, titles().size());
        while (!list.noMoreItems) {
            int count = list.adapter.getItemCount();
            list.recyclerView.scrollToPosition(count - 1);
            waitFor(() -> idle(list) && (list.adapter.getItemCount() > count || list.noMoreItems));
        }
        assertEquals(120, titles().size());
        assertEquals("P119", titles().get(119));
        int last = 0;
        List<FeedItem> items = list.adapter.getItems();
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i) == null) {
                assertEquals(last == 0 ? 2 : last + 11, i);
                last = i;
            }
        }
        assertTrue(last > items.size() - 12);
    }
}
