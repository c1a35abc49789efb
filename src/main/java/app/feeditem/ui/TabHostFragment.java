/*
 * Uses the activity's shared tab strip instead of one of its own. It clears the strip, adds forum
 * and account tabs and shows it. On each selection it replaces the content of tab_host_frame with
 * the matching child fragment. Destroying the view unhooks the listener and hides the strip again.
 */
package app.feeditem.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.horse.racing.news.R;

import app.forum.account.AccountFragment;
import app.forum.account.ForumBrowseRootFragment;

/**
 * A forum module: two tabs in the activity's tab strip, the forum's boards and the account.
 */
public class TabHostFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    public long moduleId;
    public TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.tab_host, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.resetToolbar();
        tabLayout = activity.findViewById(R.id.home_tab_pager_tab);
        // Cleared first because the strip is shared and may still hold another screen's tabs and
        // listener.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(R.string.forum));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.account));
        tabLayout.addOnTabSelectedListener(this);
        activity.setTabStripVisibility(View.VISIBLE);
        if (savedInstanceState == null) {
            // The first tab was selected as it was added, before the listener existed, so no
            // callback fired; this call loads the forum tab.
            onTabSelected(tabLayout.getTabAt(0));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout.removeOnTabSelectedListener(this);
        ((MainActivity) getActivity()).setTabStripVisibility(View.GONE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Fragment fragment;
        Bundle args = new Bundle();
        // The two children read the module id under different keys, "ModuleId" and
        // "ARG_MODULE_ID".
        if (tab.getPosition() == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new AccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        }
        fragment.setArguments(args);
        // replace drops the other tab's child, so each switch builds a new fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_host_frame, fragment).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
