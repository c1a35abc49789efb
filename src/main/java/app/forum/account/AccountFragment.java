/*
 * Shows a forum module's account screen as two cards: account actions that depend on the sign-in
 * state, and forum-wide links. onCreate grabs the application object, and onActivityCreated reads
 * the module id, looks up that module's ForumSession, hides both cards and starts LoadTask.
 * LoadTask loads the forum config and current user off the UI thread, then onPostExecute builds
 * AccountCard and ForumCard from the session's flags and fades out the progress bar. Each list
 * item carries a type string that its click listener maps to an activity launched with
 * ARG_MODULE_ID. A search view in the action bar forwards submitted queries to
 * ForumSearchActivity, and sign-out clears stored credentials, runs SignOutTask and reloads the
 * module in MainActivity.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.common.BackgroundTask;
import app.feeditem.helper.MenuTintHelper;
import app.forum.data.model.ForumSession;
import app.feeditem.util.ColorUtils;
import app.feeditem.util.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.horse.racing.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both SearchView listeners so that setupSearchView can register this fragment for
 * query submission and close events.
 */
public class AccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate, which runs before onCreateView and onActivityCreated, so both can use its
     * forumManager, themeManager and preferences.
     */
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument and passed on to every activity launched from here and
     * to the forumManager calls.
     */
    public long moduleId;
    /**
     * Looked up per module in onActivityCreated. The card builders, the menu setup, the click
     * handlers and both background tasks all read it.
     */
    public ForumSession session;
    /**
     * Found in the activity window, hidden until the first LoadTask finishes, and then given a
     * fresh card on every load.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Holds the most recently started load. The refresh item checks it before starting another;
     * the other two entry points start a new one without checking.
     */
    public LoadTask loadTask;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit tests it before
     * collapsing.
     */
    public MenuItem searchItem = null;
    public SearchView searchView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument looks up the
        // session for module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumManager.getSession(moduleId);

        // card
        accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden while loading, so no empty or stale card shows before
        // onPostExecute fills them and makes them visible.
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // Async. Load
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload, which rebuilds both cards from the current
        // session. Other codes are ignored.
        if (requestCode == 111) {
            // This does not check for a running task, so a reload here can overlap one that is
            // still in progress.
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        // The cast requires the app's Application class to be ApplicationContext; any other class
        // throws ClassCastException here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        // The whole menu setup is guarded. Any exception is logged, and the items keep whatever
        // state they had reached when it was thrown.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search appears only when guests may search or the user is signed in, and only when
            // this fragment is hosted by MainActivity. Every other case hides it. The refresh item
            // is never hidden here.
            if (session.isGuestSearchEnabled() || session.isSignedIn()) {
                if (getActivity() instanceof MainActivity) {
                    searchItem.setVisible(true);
                    // The menu resource must declare the androidx SearchView as this item's action
                    // view, or this cast fails and the exception is logged.
                    searchView = (SearchView) searchItem.getActionView();
                    setupSearchView();

                    // icon
                    if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {

                        // A bar whose contrast colour is white (a dark bar) gets white icons.
                        // A light bar gets the grey600 tint below.
                        refreshMenuItem.setIcon(R.drawable.refresh);
                        // The refresh and search icons get the same tint, so both read against the
                        // bar colour.
                        MenuTintHelper.tintIcon(appContext, refreshMenuItem,
                                          com.just.agentweb.R.color.white);

                        searchItem.setIcon(R.drawable.magnify);
                        MenuTintHelper.tintIcon(appContext, searchItem, com.just.agentweb.R.color.white);

                    } else {

                        // Light bar: grey600 is used for both icons.
                        refreshMenuItem.setIcon(R.drawable.refresh);
                        MenuTintHelper.tintIcon(appContext, refreshMenuItem, R.color.grey600);

                        searchItem.setIcon(R.drawable.magnify);
                        MenuTintHelper.tintIcon(appContext, searchItem, R.color.grey600);
                    }
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                searchItem.setVisible(false);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is picked by theme and inflated with no parent. The framework attaches the
        // returned view to the container itself.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // Manual refresh from the action bar.
            case R.id.menu_refresh:
                // Refresh AsyncTask
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadTask();
                    loadTask.execute();
                }

                break;

            default:
                break;
        }

        // The refresh item is not reported as consumed here; the return value comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables this fragment's options menu each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public boolean onClose() {
        // Returning false leaves the default close behaviour to SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // No filtering while typing; only a submitted query does anything.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the search screen for this module with the typed query as an extra.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);

        // The expanded search field is collapsed, so the action bar is back to normal when the
        // user returns from the search screen.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        // Returning true marks the query as handled, so SearchView does not launch its own search
        // from the searchable info.
        return true;
    }

    /**
     * Called from LoadTask.onPostExecute, which can run after the view is gone, so a null view
     * skips the animation.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                // Animation
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The listener hides the bar once the fade ends; without it the bar could reappear
                // after the animation finishes.
                ProgressHideListener hideListener = new ProgressHideListener(progress);
                anim.setAnimationListener(hideListener);
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Expects searchView to be set already; onCreateOptionsMenu assigns it just before calling
     * this.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // Starts as an icon in the action bar and expands into a text field when tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // Searchable configuration comes from the host activity's component and is attached
            // only when the search service is available.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableinfo);
            }
            // Routes submit, text-change and close events to this fragment's handlers.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Runs from LoadTask.onPreExecute. If the view is not created yet, the resulting exception is
     * logged and nothing is shown.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Account actions card. LoadTask.onPostExecute calls init(), which builds it from the header,
     * children and layout overrides below.
     */
    public class AccountCard extends CardWithList {
        public List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(getContext());

            // The user name becomes the title only when signed in with a non-empty name. Otherwise
            // the title is the generic account string, avatarUrl stays unset, and the header shows
            // the default avatar.
            if (session.isSignedIn() == true
                    && !TextUtils.isEmpty(session.currentUser.userName)) {
                header.setTitle(session.currentUser.userName);
                header.avatarUrl = session.currentUser.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Items are added in a fixed order, each guarded by the session flags. Signed out with
            // sign-up enabled gives [Sign in, Sign up]. Signed in with messages on and
            // conversations off gives [Messages, Profile, Sign out].
            items = new ArrayList<ListObject>();

            if (session.isSignedIn() == false) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_in);
                item.type = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            // Sign-up is offered only to signed-out users, and only when the forum allows
            // registration.
            if (session.isSignedIn() == false && session.isSignUpEnabled() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_up);
                item.type = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            // Messages and conversations each need both a signed-in user and their own feature
            // flag.
            if (session.isSignedIn() == true
                    && session.isMessageEnabled() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.messages);
                item.type = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (session.isSignedIn() == true
                    && session.isConversationEnabled() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.conversations);
                item.type = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (session.isSignedIn() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.profile);
                item.type = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            // Sign out is always the last row for a signed-in user.
            if (session.isSignedIn() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_out);
                item.type = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent) {
            // Fills a row from its AccountLinkItem. The icon is tinted with the value text colour,
            // so it follows the theme's text colour.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(com.just.agentweb.R.id.icon);
            // The cast holds because initChildren adds only AccountLinkItem instances.
            AccountLinkItem item = (AccountLinkItem) object;
            label.setText(item.title);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * Header shared in layout with ForumCardHeader. Here an empty avatar URL falls back to a
         * bundled default image.
         */
        public class AccountCardHeader extends CardHeader {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            // You can change dinamically the content
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // Avatar
                    DraweeView avatar = view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            // A null or empty URL loads the default avatar that matches the theme.
                            // Otherwise the URL is parsed and loaded with Fresco.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    // Passing the old controller lets Fresco reuse it when the
                                    // header is bound again. Animated avatars do not autoplay.
                                    avatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                    .build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(avatar.getController())
                                            .build());
                                } else {
                                    avatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                    .build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(avatar.getController())
                                            .build());
                                }
                            } else {
                                // A malformed URL or a loading error is caught and logged, leaving
                                // the avatar as it was.
                                avatar.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatar.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is the value given to setTitle in initCardHeader.
                        title.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            // Title colour follows the theme, because the shared header layout is
                            // used for both themes.
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * A row in the account card. The constructor registers the click listener, so each item
         * dispatches its own click by its type string.
         */
        public class AccountLinkItem extends DefaultListObject {

            public AccountLinkItem(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public String title;
            public String value;
            public int iconRes;
            /**
             * One of the type strings set in initChildren. onItemClick compares it with equals, so
             * it must not be null.
             */
            public String type;


            public final void setupClickListener() {

                setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject item) {
                        AccountLinkItem linkItem = (AccountLinkItem) item;
                        if (linkItem.type.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (linkItem.type.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (linkItem.type.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (linkItem.type.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (linkItem.type.equals("PROFILE")) {
                            // The sign-in state is checked again at click time, since it can
                            // change after the card was built. The profile screen then gets the
                            // user's name and id.
                            if (session.isSignedIn() == true) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", session.currentUser.userName);
                                intent.putExtra("ARG_USER_ID", session.currentUser.userId);
                                getActivity().startActivity(intent);
                            }
                        } else if (linkItem.type.equals("SIGNIN")) {
                            // Started through the host activity with request code 3, so the result
                            // is delivered to the activity's onActivityResult.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (linkItem.type.equals("SIGNUP")) {
                            // Same pattern as sign-in, with request code 7.
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (linkItem.type.equals("SIGNOUT")) {

                            // Sign-out needs confirmation. "No" just dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and the stored user name and
                                            // password are cleared before the background logout
                                            // starts.
                                            session.currentUser = null;
                                            appContext.preferences.setForumUserName(session, null);
                                            appContext.preferences.setForumPassword(session, null);
                                            // SignOutTask runs in the background, and the module
                                            // reload below is requested right away without waiting
                                            // for it.
                                            new SignOutTask().execute();

                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();

                        }
                    }
                });
            }
        }
    }

    /**
     * Forum-wide links card, independent of sign-in. It has no rows when both people and
     * statistics are disabled.
     */
    public class ForumCard extends CardWithList {
        public List<ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            // The title is always the fixed forum string; no user data goes into this header.
            ForumCardHeader header = new ForumCardHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            // People and statistics rows each depend only on their own session flag; People comes
            // first when both are on.
            if (session.isPeopleEnabled() == true) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.people);
                item.type = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (session.isStatisticsEnabled() == true) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.statistics);
                item.type = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        /**
         * Uses the same row layouts as the account card, so setupChildView needs the same ids.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(com.just.agentweb.R.id.icon);
            ForumLinkItem item = (ForumLinkItem) object;
            label.setText(item.title);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * Uses the same header layout as the account card, but an empty avatarUrl hides the image
         * view instead of showing a default.
         */
        public class ForumCardHeader extends CardHeader {
            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            // You can change dinamically the content
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {

                    // Avatar
                    SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            // GONE rather than INVISIBLE, so the title takes the image's space.
                            avatar.setVisibility(View.GONE);
                        } else {
                            try {
                                avatar.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatar.getController())
                                        .build());
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * A row in the forum card. Its listener handles only STATISTICS and PEOPLE, matching the
         * types initChildren creates.
         */
        public class ForumLinkItem extends DefaultListObject {

            public ForumLinkItem(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public String title;
            public String value;
            public int iconRes;
            public String type;


            public final void setupClickListener() {

                setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject item) {
                        // Same module-id extra as the account items; any other type is ignored.
                        ForumLinkItem linkItem = (ForumLinkItem) item;

                        if (linkItem.type.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (linkItem.type.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }

                    }
                });
            }
        }
    }

    /**
     * Loads forum data in the background and rebuilds both cards. onPreExecute shows the progress
     * bar, doInBackground talks to forumManager, and onPostExecute runs on the UI thread.
     */
    public class LoadTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void[] params) {
            try {
                // The forum config is loaded only while the session has none, so later loads skip
                // it.
                if (session.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                // sign-in if not yet.
                if (session.currentUser == null) {
                    if (appContext.forumManager.isLoggedIn() == false) {
                        String username = appContext.preferences.getForumUserName(session);
                        String password = appContext.preferences.getForumPassword(session);
                        appContext.forumManager.login(username, password);
                    }
                    appContext.forumManager.loadCurrentUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                Logger.error(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(final Boolean succeeded) {
            // The task can finish after the fragment is detached; getString and the card views
            // would fail then, so nothing is touched.
            if (!isAdded()) {
                return;
            }

            // A new card object is built on each load. The first load attaches it with setCard,
            // and later loads use replaceCard so the existing view updates in place.
            CardWithList accountCardContent = new AccountCard(appContext);
            accountCardContent.init();
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCardContent);
            } else {
                accountCard.replaceCard(accountCardContent);
            }
            accountCard.setVisibility(View.VISIBLE);

            CardWithList forumCardContent = new ForumCard(appContext);
            forumCardContent.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumCardContent);
            } else {
                forumCard.replaceCard(forumCardContent);
            }
            forumCard.setVisibility(View.VISIBLE);

            // The progress bar fades out only after both cards are visible.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void[] values) {
        }

    }

    /**
     * Hides the given progress bar when its fade-out ends, so it no longer takes up layout space.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs once the fade_out_fast animation completes.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Logs out of the module's forum in the background, then clears the session.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean succeeded;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void[] params) {
            // The logout result is stored in succeeded. clearSession runs whether it returned true
            // or false.
            succeeded = appContext.forumManager.logout(moduleId);
            appContext.forumManager.clearSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void[] values) {
        }

        @Override
        public void onPostExecute(final Void param) {
            try {
                // Only checks that the fragment is still attached; nothing on screen changes after
                // logout, since the module reload was already requested from the dialog.
                if (!isAdded()) {
                    return;
                }

            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
