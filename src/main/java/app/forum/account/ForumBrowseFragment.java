/*
 * onActivityCreated starts LoadTask. Off the main thread, LoadTask loads the forum config if the
 * session lacks one, fetches boards and, when boardId isn't empty, appends the topics to the same
 * list. onPostExecute fills the ListView through BoardAdapter, or shows a toast and the empty
 * view. Rows are maps from the forum API: those with "board_id" are boards and the rest are
 * topics, and only board rows react to a tap.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.horse.racing.news.R;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.common.BackgroundTask;
import app.feeditem.util.Logger;
import app.net.api.ApiResult;

/**
 * A forum's boards (argument "ModuleId"), or one board's sub-boards and topics (also "BoardId").
 * Choosing a board opens it on the browse root's child back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    /** "" for the forum's top level. */
    public String boardId;
    public ListView listView;
    public TextView emptyView;
    /**
     * Set only when a load succeeds; it is the same list BoardAdapter shows.
     */
    public List<Map<String, Object>> items;
    public LoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // The default keeps boardId non-null for the isEmpty test in doInBackground.
        boardId = getArguments().getString("BoardId", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_conversation_box, container, false);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        // position indexes items directly, as the adapter is built on that list.
        listView.setOnItemClickListener((parent, row, position, id) -> openBoard(items.get(position)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the view is created, so coming back from a sub-board with Back loads this
        // list again.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /** A board opens as a new browse list on the back stack; a topic row does nothing. */
    public void openBoard(Map<String, Object> item) {
        // The board_id value must be a String for the cast below.
        if (item.containsKey("board_id")) {
            ForumBrowseFragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putLong("ModuleId", moduleId);
            args.putString("BoardId", (String) item.get("board_id"));
            fragment.setArguments(args);
            // replace swaps out this list, and addToBackStack lets Back bring it back.
            getParentFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment)
                    .addToBackStack(null).commit();
        }
    }

    /** The board's sub-boards, then (below the top level) its topics. */
    public class LoadTask extends BackgroundTask<Void, Void, ApiResult<List<Map<String, Object>>>> {
        @Override
        public void onPreExecute() {
            // Both the list and the empty view are hidden while loading, leaving only the progress
            // view.
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public ApiResult<List<Map<String, Object>>> doInBackground(Void... params) {
            // The forum's first screen also loads its config, which the account tab's menu reads.
            try {
                if (appContext.forumManager.getSession(moduleId).forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
            } catch (Exception ex) {
                // A config failure is only logged; the boards still load.
                Logger.error(ex);
            }
            ApiResult<List<Map<String, Object>>> result = appContext.forumManager.getBoards(moduleId, boardId);
            if (result.success && !boardId.isEmpty()) {
                ApiResult<List<Map<String, Object>>> topics = appContext.forumManager.getTopics(moduleId, boardId);
                // A topic failure is returned in place of the boards, so the sub-boards already
                // fetched aren't shown.
                if (!topics.success) {
                    return topics;
                }
                // Appends into the boards' own list, which must therefore be modifiable.
                result.data.addAll(topics.data);
            }
            return result;
        }

        @Override
        public void onPostExecute(ApiResult<List<Map<String, Object>>> result) {
            // The fragment may have been removed, or lost its view, while the task ran; nothing is
            // touched then.
            if (!isAdded() || getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (result.success) {
                items = result.data;
                listView.setAdapter(new BoardAdapter());
            } else {
                Toast.makeText(getActivity(), ApiResult.messageOf(result, getString(R.string.standard_error_message)),
                        Toast.LENGTH_LONG).show();
            }
            // On failure the || stops before items, which may still be null.
            boolean empty = !result.success || items.isEmpty();
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /** A board shows its name and description; a topic its title, author and post count. */
    public class BoardAdapter extends ArrayAdapter<Map<String, Object>> {
        public BoardAdapter() {
            // Passing text1 makes the base class write each map's toString there; getView
            // overwrites it.
            super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Map<String, Object> item = getItem(position);
            TextView title = view.findViewById(android.R.id.text1);
            TextView text = view.findViewById(android.R.id.text2);
            try {
                if (item.containsKey("board_id")) {
                    title.setText((String) item.get("name"));
                    text.setText((String) item.get("description"));
                } else {
                    title.setText((String) item.get("title"));
                    // Topic authors arrive as bytes and are decoded as UTF-8; post_count goes to
                    // the format string as it is.
                    text.setText(getString(R.string.forum_topic_line,
                            new String((byte[]) item.get("author"), StandardCharsets.UTF_8), item.get("post_count")));
                }
            } catch (Exception ex) {
                // A value of an unexpected type stops the row's setup midway; the error is logged
                // and the row is still returned.
                Logger.error(ex);
            }
            return view;
        }
    }
}
