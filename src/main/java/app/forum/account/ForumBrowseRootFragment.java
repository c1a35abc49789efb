/*
 * Hosts a ForumBrowseFragment as a child fragment inside this fragment's own frame and passes on
 * the module id from its own arguments. onCreate caches the application context, and onCreateView
 * reads "ModuleId" and inflates the container layout. onActivityCreated posts a runnable that adds
 * the child only when no child tagged "ForumBrowseFragment" exists yet. onResume registers a
 * MainFragmentListener with the host MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.horse.racing.news.R;

import app.listener.MainFragmentListener;
import app.feeditem.util.Logger;

public class ForumBrowseRootFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Handler handler = new Handler();
            // A zero delay still defers the child transaction until the current callback returns;
            // the isAdded check inside skips it if the fragment was removed in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() == false) return;

                    // The tag lookup keeps a second child from being added when the child manager
                    // already holds one.
                    Fragment frag = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (frag == null) {
                        frag = new ForumBrowseFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        frag.setArguments(bundle);
                        frag.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The id is stored here, before onActivityCreated posts the runnable that reads it; an
        // absent key gives 0.
        this.moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            // The cast throws if the host is not a MainActivity, and the catch below only logs
            // that.
            MainActivity activity = (MainActivity)getActivity();
            activity.setFragmentListener(new MainFragmentListener(activity, this));
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
