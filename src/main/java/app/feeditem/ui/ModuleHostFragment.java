/*
 * An empty Fragment subclass with no behaviour of its own.
 */
package app.feeditem.ui;

import androidx.fragment.app.Fragment;

public class ModuleHostFragment extends Fragment {
}
