/*
 * Drives each forum screen that the account tab's cards start, end to end under Robolectric. A
 * card row is clicked, build checks the intent that the click started and turns it into a live
 * activity, and the test waits for that screen's background work before it reads its views.
 * Sign-in and sign-up share submit, which types into the form and waits for its submit task. A
 * screen started for a result is closed by handing its result back to the starting activity, which
 * then shows the change.
 */
package com.horse.racing.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumListActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.forum.account.AccountFragment;
import app.forum.account.ForumConversationBoxFragment;

public class ForumScreensTest extends AppTestBase {
    /** Builds the screen that an intent started. */
    static <T extends Activity> T build(Class<T> screen, Intent intent) {
        // The intent must name the expected activity, so a row that starts the wrong screen fails
        // here and not later in a cast.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A missing module extra reads as the default 0, so an intent without it fails this check
        // as well.
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        // setup() takes the activity through create, start and resume, so its views and first task
        // exist once this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A card row's screen, started by the activity, loaded. */
    <T extends ForumListActivity> T openList(AccountFragment account, boolean forumCard, String row, Class<T> screen) {
        // The flag picks the card that holds the row: People sits on the forum card, while
        // Messages sits on the account card.
        ForumTest.click(forumCard ? account.forumCard : account.accountCard, row);
        // The intent is taken from the application's shadow, which hands each started intent out
        // once, so every click pairs with exactly one read.
        T list = build(screen, shadowOf(app).getNextStartedActivity());
        // Until loadTask is done the adapter may still be empty, so counts and row texts are read
        // only afterwards.
        waitFor(() -> done(list.loadTask));
        return list;
    }

    static String rowText(ForumListActivity list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row for the position, so this works
        // whether or not the list has been laid out.
        return ForumTest.text(list.listView.getAdapter().getView(position, null, list.listView), id);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Fills in and submits the sign-in form, waiting for the answer. */
    static void submit(ForumSignInActivity form, String userName, String email, String password) {
        // ForumSignUpActivity is passed here too, so the sign-up form shares these field ids and
        // its submitTask.
        type(form, R.id.user_name, userName);
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        // submitTask is read inside the lambda on every poll, so the task that this click creates
        // is the one waited on.
        form.findViewById(R.id.submit).performClick();
        waitFor(() -> done(form.submitTask));
    }

    @Test
    public void signIn() {
        ForumTest.click(openAccount().accountCard, "Sign in");
        // Sign-in is started for a result from the main activity, so the request is read from that
        // activity's shadow rather than from the application's.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        ForumSignInActivity signIn = build(ForumSignInActivity.class, request.intent);
        // A wrong password only shows a toast and leaves the form open, so the same form can be
        // submitted again below.
        submit(signIn, "alice", "", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        submit(signIn, "alice", "", "gallop");
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Both credentials are kept in preferences, keyed by the forum session.
        assertEquals("alice", app.preferences.getForumUserName(app.forumManager.getSession(FORUM)));
        assertEquals("gallop", app.preferences.getForumPassword(app.forumManager.getSession(FORUM)));
        // Only once the result reaches the main activity does the account card show the signed-in
        // user, as the next line checks.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("alice", ForumTest.header(openAccount().accountCard));
    }

    @Test
    public void signUp() {
        ForumTest.click(openAccount().accountCard, "Sign up");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, request.requestCode);
        ForumSignUpActivity signUp = build(ForumSignUpActivity.class, request.intent);
        // The name bob is taken, so sign-up answers with a toast and the form stays open for the
        // second try.
        submit(signUp, "bob", "bob@example.com", "x");
        assertEquals("The user name bob is taken", ShadowToast.getTextOfLatestToast());

        submit(signUp, "erin", "erin@example.com", "saddle");
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // A successful sign-up also leaves the session signed in as the new user, with no separate
        // sign-in step.
        assertEquals("erin", app.forumManager.getSession(FORUM).currentUser.userName);
        assertEquals("erin", app.preferences.getForumUserName(app.forumManager.getSession(FORUM)));
    }

    @Test
    public void messages() {
        // A stored password that is right lets the account tab sign in by itself, so the Messages
        // row is offered.
        storeCredentials("gallop");
        ForumMessageActivity messages = openList(openAccount(), false, "Messages", ForumMessageActivity.class);
        assertEquals(2, messages.listView.getCount());
        assertEquals("bob", rowText(messages, 0, R.id.conversationauthor));
        assertEquals("Tips for Saturday", rowText(messages, 0, R.id.conversationtitle));
        // The time is only checked to be non-empty, so the test does not depend on how it is
        // formatted.
        assertFalse(rowText(messages, 0, R.id.conversationtime).isEmpty());
        assertEquals("Welcome to the forum", rowText(messages, 1, R.id.conversationtitle));
    }

    @Test
    public void newConversation() {
        storeCredentials("gallop");
        ForumTest.click(openAccount().accountCard, "Conversations");
        ForumConversationActivity conversations = build(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity());
        ForumConversationBoxFragment box = conversations.boxFragment;
        // The menu is used only after the first load, so the reload checked later is clearly a
        // second one.
        waitFor(() -> done(box.loadTask));
        shadowOf(conversations).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(conversations).getNextStartedActivityForResult();
        // Request code 8 together with result code 1 is what makes the conversation box reload, as
        // ForumTest also drives directly.
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity compose = build(ForumNewConversationActivity.class, request.intent);
        // One unknown name among the comma-separated recipients fails the whole send, and the form
        // stays open.
        type(compose, R.id.recipients, "carol, zed");
        type(compose, R.id.conversation_title, "Tipping competition");
        type(compose, R.id.conversation_text, "Join?");
        compose.findViewById(R.id.submit).performClick();
        waitFor(() -> done(compose.sendTask));
        assertEquals("No user named zed", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        // Only the recipients change; the title and text typed above are kept for the second send.
        type(compose, R.id.recipients, "carol, bob");
        compose.findViewById(R.id.submit).performClick();
        waitFor(() -> done(compose.sendTask));
        assertTrue(compose.isFinishing());
        // The result code is 1, not RESULT_OK (-1), and the box reacts to that value.
        assertEquals(1, shadowOf(compose).getResultCode());
        shadowOf(conversations).receiveResult(request.intent, 1, null);
        // done re-reads box.loadTask on every poll, so this waits for the reload that the result
        // started, after which the new conversation comes first.
        waitFor(() -> done(box.loadTask));
        assertEquals("Tipping competition", box.adapter.getItem(0).title);
    }

    @Test
    public void people() {
        // People needs no stored credentials, so a guest can open it from the forum card.
        ForumPeopleActivity people = openList(openAccount(), true, "People", ForumPeopleActivity.class);
        assertEquals(2, people.listView.getCount());
        // Each person's name is shown in the conversationtitle view of the shared row layout.
        assertEquals("bob", rowText(people, 0, R.id.conversationtitle));
        assertEquals("carol", rowText(people, 1, R.id.conversationtitle));
        View row = people.listView.getAdapter().getView(0, null, people.listView);
        // A controller on the avatar view shows that an image request was set for that row.
        assertTrue(((SimpleDraweeView) row.findViewById(R.id.usericon)).hasController());
    }

    @Test
    public void profile() {
        storeCredentials("gallop");
        ForumTest.click(openAccount().accountCard, "Profile");
        ForumProfileActivity profile = build(ForumProfileActivity.class, shadowOf(app).getNextStartedActivity());
        // The profile exposes no task, so the wait is on its name view getting text.
        waitFor(() -> profile.nameView.length() > 0);
        assertEquals("alice", profile.nameView.getText().toString());
        // Only the start of the details is checked, because the join date follows it.
        assertTrue(profile.detailsView.getText().toString().startsWith("Posts: 3\nJoined: "));
        assertTrue(profile.avatarView.hasController());
    }

    @Test
    public void statistics() {
        ForumTest.click(openAccount().forumCard, "Statistics");
        ForumStatisticsActivity statistics = build(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity());
        waitFor(() -> statistics.detailsView.length() > 0);
        // Statistics are open to a guest, and the four counts come as lines in a fixed order.
        assertEquals("Topics: 4\nPosts: 6\nMembers: 4\nOnline: 2", statistics.detailsView.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void search() {
        openAccount();
        // With the config loaded, the account tab opened again offers search to a guest.
        openAccount();
        // The search item is read from the main activity's toolbar, where the account tab put it.
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.menu_search);
        assertTrue(item.isVisible());
        // The shipped bar is dark green, so its icons are white.
        assertEquals(Color.WHITE, iconColour(item));
        // The refresh icon is checked as well, so both tinted items follow the bar.
        assertEquals(Color.WHITE, iconColour(activity.toolbar.getMenu().findItem(R.id.menu_refresh)));
        // The view is expanded first so its SearchView is live; submitting the query then starts
        // ForumSearchActivity.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("favourite", true);
        ForumSearchActivity search = build(ForumSearchActivity.class, shadowOf(app).getNextStartedActivity());
        waitFor(() -> done(search.loadTask));
        assertEquals(2, search.listView.getCount());
        // The author view of a search row holds the kind of hit, topic or post, rather than a user
        // name.
        assertEquals("topic", rowText(search, 0, R.id.conversationauthor));
        assertEquals("Derby favourites", rowText(search, 0, R.id.conversationtitle));
        assertEquals("post", rowText(search, 1, R.id.conversationauthor));
        // A post hit shows the matching text in shortcontent, where a topic hit shows its title.
        assertEquals("Soft ground would suit the favourite.", rowText(search, 1, R.id.shortcontent));
    }
}
