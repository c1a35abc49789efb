package app.forum.account;

import androidx.fragment.app.Fragment;

/** A forum's boards, or one board's sub-boards and topics. */
public class ForumBrowseFragment extends Fragment {
}
