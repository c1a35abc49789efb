/*
 * Tests the forum's account tab, its board browsing and its conversation list inside the running
 * app. Static helpers read the account cards: a card's last child holds the rows, a row is found
 * by its label text, and click taps that row and then drains the main looper, so the activity or
 * dialog it starts is ready to read. ForumScreensTest reuses click, header and text. The
 * conversation tests build ForumConversationActivity straight from an intent and wait for its
 * box's loadTask. Paging is driven by holding background tasks on a paused executor, so the
 * loading footer can be tapped while a page is still in flight.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.forum.account.AccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumConversationBoxFragment;
import it.gmariotti.cardslib.library.view.CardViewNative;

public class ForumTest extends AppTestBase {
    static ViewGroup rowList(CardViewNative card) {
        // The row container is taken to be the card's last child; if the card gets a child after
        // it, every row helper here reads the wrong view.
        return (ViewGroup) card.getChildAt(card.getChildCount() - 1);
    }

    static List<String> rows(CardViewNative card) {
        List<String> labels = new ArrayList<>();
        // Labels come in child order, so an index into this list is also a child index, which
        // click relies on.
        for (int i = 0; i < rowList(card).getChildCount(); i++) {
            labels.add(((TextView) rowList(card).getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    static void click(CardViewNative card, String label) {
        // A label that is not on the card gives index -1, getChildAt then returns null, and the
        // click fails with a NullPointerException.
        rowList(card).getChildAt(rows(card).indexOf(label)).performClick();
        // Idling runs the work that the click posted, such as starting an activity or showing a
        // dialog, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String header(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    @Test
    public void signedOutCardsAndRefresh() {
        AccountFragment account = openAccount();
        // Signed out, the account card keeps its plain title and offers only Sign in and Sign up.
        assertEquals("Account", header(account.accountCard));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(account.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), rows(account.forumCard));
        // The old card object is kept so the refresh can be shown to rebuild the forum card rather
        // than reuse it.
        Object forumCard = account.forumCard.getCard();
        // Storing credentials alone changes nothing on screen; the refresh below runs loadTask,
        // which signs in with them.
        storeCredentials("gallop");
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> done(account.loadTask));
        assertEquals("alice", header(account.accountCard));
        assertNotSame(forumCard, account.forumCard.getCard());
    }

    @Test
    public void storedCredentialsSignIn() {
        // A wrong stored password leaves the tab signed out without a dialog, so the guest rows
        // remain.
        storeCredentials("wrong");
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(openAccount().accountCard));
        // The tab is opened again so that it reads the credentials anew.
        storeCredentials("gallop");
        AccountFragment account = openAccount();
        assertEquals("alice", header(account.accountCard));
        // The header's avatar is a PNG data URL rather than a link to fetch.
        assertTrue(((AccountFragment.AccountCard.AccountCardHeader) account.accountCard.getCard().header).avatarUrl
                .startsWith("data:image/png"));
        // Signed in, the account card swaps the guest rows for these four, in this order.
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(account.accountCard));
        click(account.accountCard, "Conversations");
        // The Conversations row starts its screen from the application context, with the forum's
        // module id attached.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FORUM, started.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signOutAsksFirst() {
        storeCredentials("gallop");
        AccountFragment account = openAccount();
        click(account.accountCard, "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After a cancel the session is still signed in and the server still holds one signed-in
        // session.
        assertTrue(app.forumManager.getSession(FORUM).isSignedIn());
        assertEquals(1, forumServer.handler.signedIn.size());

        click(account.accountCard, "Sign out");
        // The forum tabs fragment is kept so that sign-out can be shown to replace it.
        Fragment tabs = forumTabs();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's list of signed-in sessions emptying shows that the sign-out reached the
        // server.
        waitFor(() -> forumServer.handler.signedIn.isEmpty());
        assertNull(app.preferences.getForumUserName(app.forumManager.getSession(FORUM)));
        assertNull(app.preferences.getForumPassword(app.forumManager.getSession(FORUM)));
        assertNotSame(tabs, forumTabs());
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(openAccount().accountCard));
    }

    ForumBrowseFragment browseFront() {
        // The browse fragment sits two levels down: the tab host frame holds a root fragment, and
        // that root's own manager holds the fragment in front.
        Fragment root = forumTabs().getChildFragmentManager().findFragmentById(R.id.tab_host_frame);
        return (ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    /** The browse list in front, once loaded, as its rows' first lines. */
    List<String> browseRows() {
        // The front fragment can be null while a transaction is pending, and each new front has
        // its own loadTask, so both are waited for.
        waitFor(() -> browseFront() != null && done(browseFront().loadTask));
        ListView list = browseFront().listView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only text1 is read, the first line of each browse row.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    void openBrowseRow(String label) {
        // browseRows waits for the load and gives the row's position; no row view is needed for
        // the click.
        browseFront().listView.performItemClick(null, browseRows().indexOf(label), 0);
        // Idling commits the fragment change that the click made, so browseRows then sees the new
        // front.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseBoardsAndBack() {
        launch();
        openDrawerEntry("Forum");
        // The top level lists boards, a board lists sub-boards, and a sub-board lists its topics.
        assertEquals(Arrays.asList("Racing", "Breeding"), browseRows());
        openBrowseRow("Racing");
        assertEquals(Arrays.asList("Flat", "Jumps"), browseRows());
        openBrowseRow("Flat");
        assertEquals(Arrays.asList("Derby favourites", "Royal Ascot tips"), browseRows());
        // Each back press goes up one level and shows that level's rows again.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Flat", "Jumps"), browseRows());
        activity.onBackPressed();
        assertEquals(Arrays.asList("Racing", "Breeding"), browseRows());
    }

    /** ForumConversationActivity for the forum module, its first load done. */
    ForumConversationBoxFragment openConversations() {
        // Built from its own intent, the screen opens without the account tab, whether signed in
        // or not.
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        ForumConversationActivity conversations = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        ForumConversationBoxFragment box = conversations.boxFragment;
        waitFor(() -> done(box.loadTask));
        return box;
    }

    void signIn() throws Exception {
        // The session for FORUM is fetched first, result unused, so it exists before the manager
        // logs in.
        app.forumManager.getSession(FORUM);
        app.forumManager.login("alice", "gallop");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Touches the middle of the list's child, as a finger does. */
    static void tap(ListView list, View child) {
        // A child's left and top are in the list's coordinates, so the centre computed here is
        // where the list expects the touch.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // Down and up share one timestamp, a tap of no length, so it is never taken for a long
        // press.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets the list's delayed tap handling run before the test checks
        // its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void top(ListView list) {
        // Idling after the selection lets the list lay out, so its end is no longer showing.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conversationsPageAndRefresh() throws Exception {
        // Signed out, the list shows its empty view and a toast asks the user to sign in.
        assertEquals(View.VISIBLE, openConversations().emptyView.getVisibility());
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());

        signIn();
        ForumConversationBoxFragment box = openConversations();
        // A full first page is 20 conversations.
        assertEquals(20, box.adapter.getCount());
        View first = box.adapter.getView(0, null, box.listView);
        assertEquals("bob", text(first, R.id.conversationauthor));
        assertEquals("Cheltenham plans", text(first, R.id.conversationtitle));
        assertFalse(text(first, R.id.conversationtime).isEmpty());
        // Each row's avatar gets an image request.
        assertTrue(((SimpleDraweeView) first.findViewById(R.id.usericon)).hasController());

        // The next page loads when the list's end shows; a tap on its loading footer opens nothing.
        PausedExecutorService held = new PausedExecutorService();
        // Background tasks go to the held executor, so the next page stays loading and its footer
        // stays in the list while it is tapped.
        ShadowPausedAsyncTask.overrideExecutor(held);
        // Selecting the position just past the last row scrolls to the end, which asks for the
        // next page.
        box.listView.setSelection(box.adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        tap(box.listView, box.footerView);
        // A tap on the footer must select no conversation.
        assertNull(app.forumState.selectedConversation);
        // The real executor is restored before the held task runs, so later loads run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.runAll();
        // 20 rows plus a short page of 3 makes 23; a page under 20 rows ends paging.
        waitFor(() -> box.adapter.getCount() == 23 && done(box.loadTask));
        assertFalse(box.hasMore);
        // Once hasMore is false, the loading footer is removed.
        assertEquals(0, box.listView.getFooterViewsCount());

        // From the top, so that the first page does not show the list's end at once.
        top(box.listView);
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> done(box.loadTask));
        // The refresh resets page to 0 and shows the first 20 again.
        assertEquals(0, box.page);
        assertEquals(20, box.adapter.getCount());
        // Paging starts over after the refresh, and after the reload that a new conversation asks for.
        box.listView.setSelection(box.adapter.getCount());
        // Reaching 23 again shows that paging starts over after the refresh.
        waitFor(() -> box.adapter.getCount() == 23 && done(box.loadTask));
        top(box.listView);
        // This is the same request and result code that the compose screen sends back after a
        // send.
        box.onActivityResult(8, 1, null);
        waitFor(() -> box.adapter.getCount() == 20 && done(box.loadTask));
        box.listView.setSelection(box.adapter.getCount());
        waitFor(() -> box.adapter.getCount() == 23 && done(box.loadTask));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newConversation() {
        // No sign-in here, so the menu is that of a guest.
        ForumConversationBoxFragment box = openConversations();
        // The shipped bar is dark green, so its icons are white.
        Menu menu = shadowOf(box.getActivity()).getOptionsMenu();
        assertEquals(Color.WHITE, iconColour(menu.findItem(R.id.menu_refresh)));
        assertEquals(Color.WHITE, iconColour(menu.findItem(R.id.menu_new_conversation)));
        // Signed out, asking for a new conversation starts sign-in instead of the compose screen.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenConversationShowsMessages() throws Exception {
        signIn();
        // The second conversation is chosen, whose messages are checked below.
        openConversations().listView.performItemClick(null, 1, 0);
        // The messages come in a dialog once they have loaded, so the test waits for it to appear.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String messages = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Each message reads author, a dot, then its text, in order: bob's comes first and alice's
        // reply ends the text.
        assertTrue(messages, messages.startsWith("bob · ") && messages.contains("Are you in?")
                && messages.contains("alice · ") && messages.endsWith("Count me in."));
    }
}
