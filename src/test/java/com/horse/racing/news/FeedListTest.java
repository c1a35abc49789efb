/*
 * Checks what each kind of module lists, using items stored directly in the database rather than
 * synced. It covers a feed module in its three sort orders and with read items hidden; the
 * all-items, media, group, query and starred modules; search, saved suggestions and going back;
 * and opening an item from its row. Drawer entries are chosen by label, and the shown titles are
 * read as title/feed pairs once the list's refresh has ended.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.feeditem.context.AppEnums.DisplayType;

/** The feed lists of each module type, their order, search and opening an item. */
public class FeedListTest extends AppTestBase {
    /** Serves nothing: the tests store their own items. */
    @Override
    public File feedDir() {
        return new File("target/no-feeds");
    }

    /** The titles the list in front shows once its refresh ends. */
    public List<String> titles() {
        // Waits for the fragment, its adapter and the end of its refresh, because opening an entry
        // loads in the background.
        waitFor(() -> list() != null && list().adapter != null && list().refreshTask == null);
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list().adapter.getItems()) {
            // Null adapter slots hold no item and are skipped.
            if (item != null) {
                titles.add(item.getTitle() + "/" + item.getFeed().getTitle());
            }
        }
        return titles;
    }

    public List<String> shown(String entry) {
        openDrawerEntry(entry);
        return titles();
    }

    @Test
    public void feedModuleListsItsItemsInTheChosenOrderAndHidesReadOnes() {
        launch();
        // Derby is stored as the newest item and Ascot as the oldest, a minute apart.
        List<FeedItem> results = add(2, "Derby result", "Oaks result", "Ascot result");
        add(1, "Yard news");
        assertEquals(Arrays.asList("Derby result/Results", "Oaks result/Results", "Ascot result/Results"), shown("Results"));
        // As the expected lists show, sort order 1 lists the oldest first and order 2 sorts by
        // title.
        app.settings.setArticleSortOrder(1);
        assertEquals(Arrays.asList("Ascot result/Results", "Oaks result/Results", "Derby result/Results"), shown("Results"));
        app.settings.setArticleSortOrder(2);
        assertEquals(Arrays.asList("Ascot result/Results", "Derby result/Results", "Oaks result/Results"), shown("Results"));
        // results.get(2) is Ascot result, so it is the item hidden below.
        app.database.updateFeedItemRead(results.get(2), true);
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("Derby result/Results", "Oaks result/Results"), shown("Results"));
        assertEquals(Collections.emptyList(), shown("Breeding"));
        // Breeding has nothing stored, so the list's empty view shows.
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
    }

    @Test
    public void allItemsMediaGroupAndQueryModulesListTheirItems() {
        launch();
        add(1, "Yard news");
        List<FeedItem> results = add(2, "Derby result");
        add(3, "Stallion fees");
        add(4, "Episode one");
        // Starring Derby result gives the Starred module its one item.
        app.database.updateFeedItemStar(results.get(0).getFeedItemId(), true);
        // One item is stored in each of the four feeds.
        assertEquals(4, shown("All items").size());
        assertEquals(DisplayType.All, list().displayType);
        assertEquals(Collections.singletonList("Episode one/Racing Podcast"), shown("Podcast"));
        // The group lists the Results and Racing News items, but not feed 3's or the podcast's.
        assertEquals(Arrays.asList("Derby result/Results", "Yard news/Racing News"), shown("Racing & Results"));
        assertEquals(Collections.singletonList("Derby result/Results"), shown("Starred"));
    }

    @Test
    @Config(shadows = SearchService.class)
    public void searchShowsMatchesOnTheBackStackAndSavesTheQuery() {
        launch();
        add(1, "Derby preview", "Yard news");
        add(2, "Derby result");
        shown("All items");
        // Submitting a query makes the list a search, which the back press below undoes.
        list().onQueryTextSubmit("derby");
        assertEquals(Arrays.asList("Derby result/Results", "Derby preview/Racing News"), titles());
        assertEquals(DisplayType.Search, list().displayType);
        Uri suggestions = Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/suggestions");
        // Polls the suggestion provider until its first row holds the query just submitted.
        waitFor(() -> {
            try (Cursor cursor = app.getContentResolver().query(suggestions, null, null, null, null)) {
                return cursor != null && cursor.moveToFirst()
                        && "derby".equals(cursor.getString(cursor.getColumnIndex("query")));
            }
        });
        // Going back returns to the all-items list of three.
        activity.onBackPressed();
        assertEquals(3, titles().size());
        assertEquals(DisplayType.All, list().displayType);
        // Choosing the saved suggestion searches again. The search field's adapter gets the suggestions
        // for "der" here, as its filter would in a drawn window.
        Uri query = Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The selection " ?" with "der" as its argument asks the provider for suggestions the way
        // the search field would.
        list().searchView.getSuggestionsAdapter().changeCursor(
                app.getContentResolver().query(query, null, " ?", new String[] {"der"}, null));
        // Choosing row 0, the saved "derby", runs the search again.
        list().onSuggestionClick(0);
        assertEquals(2, titles().size());
        assertEquals("derby", list().searchTerm);
    }

    /** The platform's search service: reads the activity's searchable configuration (Robolectric's gives none). */
    @Implements(SearchManager.class)
    public static class SearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            // Reflection is needed because getActivityMetaData is not public; it parses
            // R.xml.searchable for the given activity.
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
                    XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            Context context = RuntimeEnvironment.getApplication();
            return (SearchableInfo) read.invoke(null, context, context.getResources().getXml(R.xml.searchable), name);
        }
    }

    @Test
    public void tappingAnItemOpensItAndMarksItRead() {
        launch();
        add(1, "Derby preview", "Yard news");
        shown("Racing News");
        // Finds the position of Yard news among the adapter's items.
        int position = list().adapter.getItems().indexOf(list().adapter.getItems().stream()
                .filter(item -> item != null && item.getTitle().equals("Yard news")).findFirst().get());
        list().openFeedItem(position);
        assertEquals("Yard news", ((TextView) activity.findViewById(R.id.sheet_title)).getText().toString());
        // Reloads the item from the database so the read flag checked is the stored one, not the
        // one in memory.
        FeedItem stored = app.database.reloadFeedItems(Collections.singletonList(list().adapter.getItem(position))).get(0);
        assertTrue(stored.getIsRead());
        // Feed 1 had two unread items, and opening one leaves one unread.
        assertEquals(Integer.valueOf(1), app.database.getUnreadCounts().get(1L));
    }
}
