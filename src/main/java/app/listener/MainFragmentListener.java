package app.listener;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import app.feeditem.base.FragmentCallbacks;

/** Back for a fragment that hosts children: pops its child back stack first. */
public class MainFragmentListener implements FragmentCallbacks {
    public final MainActivity activity;
    public final Fragment fragment;

    public MainFragmentListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onFragmentEvent() {
        activity.handleFragmentEvent();
    }

    @Override
    public boolean onBackPressed() {
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
