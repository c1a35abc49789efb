package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.horse.racing.news.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.feeditem.base.FragmentCallbacks;
import app.feeditem.context.AppEnums.DisplayType;
import app.feeditem.helper.TextHelper;
import app.feeditem.receiver.SyncListener;
import app.feeditem.receiver.SyncReceiver;
import app.feeditem.ui.FeedItemListFragment;
import app.feeditem.ui.TabHostFragment;
import app.listener.MainFragmentListener;

/**
 * The main screen: a drawer of modules (the overlay), the toolbar with its tab strip, the module
 * in front, and a bottom sheet that shows one item.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.FeedItemListener,
        SyncListener {
    public ApplicationContext appContext;
    public DrawerLayout drawerLayout;
    public ListView drawerList;
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public View tabFrame;
    public BottomSheetBehavior<View> bottomSheet;
    public final AdHelper adHelper = new AdHelper();
    /** The drawer's entries after the all-items entry. */
    public List<Module> modules = new ArrayList<>();
    /** The module in front; null for the all-items list. */
    public Module currentModule;
    public FragmentCallbacks currentFragment;
    public SyncReceiver syncReceiver;
    public boolean firstSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Module module = position == 0 ? null : modules.get(position - 1);
                if (module == currentModule || (module != null && currentModule != null
                        && module.getModuleId().equals(currentModule.getModuleId()))) {
                    // The module already in front is told, so it can refresh or go to its top.
                    hideOverlay(null, true);
                    if (currentFragment != null) {
                        currentFragment.onFragmentEvent();
                    }
                } else if (module == null) {
                    openAllItems();
                } else {
                    openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
                }
            }
        });
        modules = appContext.database.getModules();
        refreshUnreadCounts();
        syncReceiver = new SyncReceiver(this);
        registerReceiver(syncReceiver, new IntentFilter(appContext.syncFinishedAction));
        if (savedInstanceState == null) {
            if (modules.isEmpty()) {
                openAllItems();
            } else {
                Module first = modules.get(0);
                openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
            }
            firstSync = true;
        }
    }

    /** The first sync starts once the screen is shown, so the list in front refreshes when it ends. */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (firstSync) {
            firstSync = false;
            appContext.syncManager.syncAll(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(syncReceiver);
    }

    /** A sync changed the unread counts. */
    @Override
    public void onSyncFinished(Intent extras) {
        refreshUnreadCounts();
    }

    public void openAllItems() {
        currentModule = null;
        showFragment(new FeedItemListFragment(), false);
        hideOverlay(null, true);
    }

    /** Opens a module in the content frame; a forum module opens as its tabs. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean hideOverlay) {
        currentModule = appContext.database.getModule(moduleId);
        Bundle args = new Bundle();
        args.putString("DisplayType", type);
        args.putLong("ModuleId", moduleId);
        Fragment fragment = "Forum".equals(type) ? new TabHostFragment() : new FeedItemListFragment();
        fragment.setArguments(args);
        showFragment(fragment, addToBackStack);
        if (hideOverlay) {
            hideOverlay(null, true);
        }
    }

    public void reloadModule(boolean hideOverlay, boolean addToBackStack, long moduleId) {
        Module module = appContext.database.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, hideOverlay);
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        currentFragment = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /** The default answer to the drawer choosing the module in front: open it anew. */
    public void handleFragmentEvent() {
        if (currentModule == null) {
            openAllItems();
        } else {
            reloadModule(true, false, currentModule.getModuleId());
        }
    }

    public void setCurrentFragment(FragmentCallbacks fragment) {
        currentFragment = fragment;
    }

    public void setFragmentListener(MainFragmentListener listener) {
        currentFragment = listener;
    }

    @Override
    public void onBackPressed() {
        if (isOverlayShown()) {
            hideOverlay(null, false);
        } else if (bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (currentFragment == null || !currentFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** A search from the platform's search dialog (the list's search item) goes to the list in front. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && fragment instanceof FeedItemListFragment) {
            ((FeedItemListFragment) fragment).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in (3) and sign-up (7) reopen the forum module signed in.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && currentModule != null) {
            reloadModule(true, false, currentModule.getModuleId());
        }
    }

    /** Shows the item at that position in the bottom sheet and marks a stored item read (a preview's are not stored). */
    @Override
    public void openFeedList(List<FeedItem> feedItemList, Module module, DisplayType displayType, String searchTerm,
                             int pageNumber, boolean noMoreItems, int position, Long moduleId) {
        FeedItem item = feedItemList.get(position);
        if (item == null) {
            return;
        }
        ((TextView) findViewById(R.id.sheet_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.sheet_feed)).setText(item.getFeed() != null ? item.getFeed().getTitle() : null);
        ((TextView) findViewById(R.id.sheet_date)).setText(item.PubDate != null
                ? DateFormat.getDateTimeInstance().format(item.PubDate) : null);
        ((TextView) findViewById(R.id.sheet_text)).setText(item.Description != null
                ? Html.fromHtml(item.Description) : null);
        ((TextView) findViewById(R.id.sheet_link)).setText(item.Link);
        if (displayType != DisplayType.Preview && item.getFeedItemId() != null && item.getFeedItemId() >= 0
                && !item.getIsRead()) {
            item.setIsRead(true);
            appContext.database.updateFeedItemRead(item, true);
            refreshUnreadCounts();
        }
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /** Rebuilds the drawer: the all-items entry, then each module with its unread count. */
    public void refreshUnreadCounts() {
        Map<Long, Integer> counts = appContext.database.getUnreadCounts();
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.all_items));
        for (Module module : modules) {
            Integer count = counts.get(module.getModuleId());
            String name = TextHelper.localize(this, module.getName());
            labels.add(count != null && count > 0 ? name + " (" + count + ")" : name);
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void resetToolbar() {
        showToolbar(null);
        appBarLayout.setExpanded(true);
        setToolbarTitle(currentModule != null ? TextHelper.localize(this, currentModule.getName())
                : getString(R.string.all_items));
    }

    public void setToolbarTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }
    }

    public boolean isToolbarShown() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(View view) {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar(View view) {
        toolbar.setVisibility(View.VISIBLE);
    }

    public boolean isOverlayShown() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void hideOverlay(View view, boolean animate) {
        drawerLayout.closeDrawer(GravityCompat.START, animate);
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    public void refreshAds() {
        adHelper.refresh();
    }
}
