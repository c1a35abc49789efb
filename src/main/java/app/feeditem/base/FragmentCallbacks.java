/*
 * An interface with two hooks, one of which returns whether the fragment consumed the event.
 */
package app.feeditem.base;

/** What MainActivity asks the fragment in front: the drawer's repeated choice, and Back. */
public interface FragmentCallbacks {
    void onFragmentEvent();

    /** True when the fragment handled Back. */
    boolean onBackPressed();
}
