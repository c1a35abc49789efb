/*
 * Shows a paged list of forum conversations for one module, fetched through
 * appContext.forumManager in pages of pageSize rows, and appends a new page when the user scrolls
 * to the bottom. LoadConversationsTask is the only loader. It requests page + 1, and on success it
 * advances page, then creates or extends ConversationAdapter. When a short page arrives it clears
 * hasMore and removes the loading footer. The refresh menu item and a result with request code 8
 * and result code 1 both reset page to -1, clear the adapter, restore the footer and start a new
 * load. Tapping a row stores the conversation in appContext.forumState and passes its id to the
 * host activity, which must implement OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.horse.racing.news.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.feeditem.helper.MenuTintHelper;
import app.feeditem.helper.ViewUtils;
import app.feeditem.util.ColorUtils;
import app.feeditem.util.Logger;
import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.forum.data.model.ForumSession;
import app.net.api.ApiResult;
import app.util.DateUtil;

public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public View footerView;
    public TextView emptyView ;
    public ListView listView;
    public ConversationAdapter adapter;
    public OnConversationSelectedListener listener;
    /**
     * Index of the last page loaded; -1 means none, so the next request asks for page 0.
     */
    public int page = -1;
    public int pageSize = 20;
    /**
     * True while the last page was full; it also tracks whether footerView is currently attached,
     * so the footer is re-added only when this is false.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * The current or most recent load; a finished task here tells onActivityCreated that an
     * adapter may already hold data.
     */
    public LoadConversationsTask loadTask = null;
    public long moduleId;
    public ForumSession session;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        try {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The session read here decides whether the new-conversation item opens sign-in or the
            // composer.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            session = appContext.forumManager.getSession(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // The header offsets the first row by the action bar height plus 2dp. Because of it,
            // list positions are one greater than adapter positions.
            View listPadding = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            params.height = getActionBarHeight() + ViewUtils.dpToPx(appContext, 2.0F);
            listPadding.setLayoutParams(params);
            listPadding.setMinimumHeight(getActionBarHeight());
            listPadding.setClickable(true);
            listView.addHeaderView(listPadding);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });
            
           listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (hasMore == false) return;
                    // load the next page once the last item is visible
                    if ((visibleItemCount > 0) && (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                        if (loading == false) {
                            // Scrolling starts a new page only after the previous task has
                            // FINISHED, so at most one load runs at a time from here.
                            // totalItemCount includes the header and footer: with 20 rows it is
                            // 22, and a first visible item of 15 plus 7 visible items reaches 22
                            // and triggers a load.
                            if ((loadTask != null) && (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                                loadTask = new LoadConversationsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) { }
            });

            // The footer is not selectable, and it is attached only while more pages are expected.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // An existing finished task means data was already fetched, so the adapter is reused
            // and no refetch happens, showing the list or the empty view by item count. A task
            // still running sets the views itself in onPostExecute. With no task at all, the first
            // page load starts here.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            listView.setAdapter(this.adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 8 matches the startActivityForResult call for ForumNewConversationActivity in
        // onOptionsItemSelected; result code 1 triggers a full reload from page 0.
        if (requestCode == 8) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear(); 
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                // The footer is re-added only if the last load removed it, so the list never holds
                // it twice.
                if (hasMore == false) {
                    listView.addFooterView(footerView, null, false);
                    hasMore = true;
                }

                // A load still running would add its page after the reload's first page.
                if (loadTask != null) loadTask.cancel(false);
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute in pixels; the result is -1 when the attribute
     * does not resolve.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The rethrown exception names the activity and fails at attach time, since
            // openConversation calls the listener without checking it.
            this.listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);

            // Icons are tinted white when white is the contrast color for the action bar
            // background, and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTintHelper.tintIcon(appContext, refreshMenuItem, com.just.agentweb.R.color.white);

                newConversationMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTintHelper.tintIcon(appContext, newConversationMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTintHelper.tintIcon(appContext, refreshMenuItem, R.color.grey600);

                newConversationMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTintHelper.tintIcon(appContext, newConversationMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            // A refresh is ignored while a load is still running, so two tasks never append to one
            // adapter; otherwise it performs the same reset as a returning new conversation.
            if ((loadTask == null) || (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                if (adapter != null) {
                    adapter.clear();  
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                if (hasMore == false) {
                    listView.addFooterView(footerView, null, false);
                    hasMore = true;
                }
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } else if (id == R.id.menu_new_conversation) {
            // Signed-out users get sign-in through a plain startActivity, so no reload follows;
            // signed-in users open the composer with request code 8, which onActivityResult
            // handles.
            if (session.isSignedIn() == false) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                this.getActivity().startActivityForResult(intent, 8);
            }
        }
        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        refreshMenuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * A missing view or progress bar is logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar bar = getView().findViewById(R.id.progress);
            bar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The bar fades out and becomes GONE only when ProgressHideListener sees the animation end;
     * without a view this returns at once.
     */
    public final void hideProgress() {
        try {
            if (getView() == null) return;

            ProgressBar bar = getView().findViewById(R.id.progress);
            Animation aniFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            aniFadeOut.setAnimationListener(new ProgressHideListener(bar));
            bar.startAnimation(aniFadeOut);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public class ProgressHideListener implements Animation.AnimationListener {  
        public ProgressBar progressBar;  

        public ProgressHideListener(ProgressBar progressBar) {  
            this.progressBar = progressBar;  
        }  
        @Override  
        public void onAnimationEnd(Animation animation)  
        {  
            progressBar.setVisibility(View.GONE);  
        }  
        @Override  
        public void onAnimationRepeat(Animation animation) { }  
        @Override  
        public void onAnimationStart(Animation animation) { }  
    }  

    public final void openConversation(int position) {
        // position is offset by the list header view
        Conversation conversation = this.adapter.getItem(position-1);
        appContext.forumState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    public class LoadConversationsTask extends BackgroundTask<Void, Void, ApiResult<ConversationPage>> {

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }; 
        /**
         * Any exception becomes a null result, which onPostExecute treats as a failure.
         */
        @Override
        public ApiResult<ConversationPage> doInBackground(Void... params) {
            try {
                // page is advanced only in onPostExecute, so page + 1 names the right page as long
                // as one task runs at a time.
                return appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        } 
        @Override
        public void onPostExecute(final ApiResult<ConversationPage> result) {
            // Results that arrive after the fragment is detached are dropped.
            if (isAdded() == false) return;

            // Because size() is never negative, an empty but non-null list counts as a success and
            // still advances page.
            if (result != null && result.success == true && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                page++;
                //this case below handles the 1st page
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(
                                appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(
                                appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                }
                else {
                    // A refresh only clears the adapter and never sets it to null, so after a
                    // refresh the first page also arrives through this append branch.
                    adapter.addAll(result.data.conversations);
                    // The adapter is attached again if the list has none, such as a ListView
                    // recreated with the view.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
                // Example: with pageSize 20, a page of 20 keeps hasMore true, while a page of 7
                // sets it false and the footer is removed below.
                if (result.data.conversations.size() < pageSize) {
                    //we won't go to add this because there are no further pages we can go to
                    hasMore = false;
                }
                if (hasMore == false) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // page 0 means the first page has just loaded, so the list scrolls to the first
                // row below the header.
                if (page == 0) listView.setSelectionAfterHeaderView();
                loading = false;
                hideProgress();
            } else {
                // On failure page stays unchanged, so the next load asks for the same page again;
                // the toast shows the server message or the standard error text.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String text = "";
                if (result != null && result.message != null && result.message.length() > 0) {
                    text = result.message;
                } else {
                    text = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
            hideProgress();
        }
    }

    public class ConversationViewHolder {
        public TextView authorView;
        public TextView titleView;
        public TextView timeView;
        public TextView shortContentView;
        public SimpleDraweeView avatarView;
    }

    /**
     * getView binds rows by indexing the conversations list kept here rather than calling getItem,
     * and inflates the theme-specific card layout.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public LayoutInflater inflater;
        public List<Conversation> conversations;
        public ApplicationContext appContext;
        public int layoutResId;

        /**
         * The resource id passed to the superclass is the box layout; the rows themselves use
         * layoutResId.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> postList, int layoutResId) {
            super(context, textViewResourceId, postList);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = postList;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ConversationViewHolder holder;
                // New rows cache their child views in a holder stored as the tag; recycled rows
                // reuse that holder, so findViewById runs once per row view.
                if (v == null) {
                    v = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();

                    holder.authorView = v.findViewById(R.id.conversationauthor);
                    holder.timeView = v.findViewById(R.id.conversationtime);
                    holder.titleView = v.findViewById(R.id.conversationtitle);
                    holder.shortContentView = v.findViewById(R.id.shortcontent);
                    holder.avatarView = v.findViewById(R.id.usericon);

                    v.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) v.getTag();
                }

                Conversation post = conversations.get(position);

                // author
                String author = post.author;
                String imageUrl = null;
                // The participants map is keyed by the author. Its entry may supply an avatar url
                // and a username, and the username is stored as bytes and decoded with the
                // platform default charset to replace the author shown.
                if (post.participants != null) {
                    if (post.participants.containsKey(author)) {
                        HashMap<String, Object> authorDetails = (HashMap<String, Object>) post.participants.get(author);
                        if (authorDetails.containsKey("icon_url")) {
                            imageUrl = (String)authorDetails.get("icon_url");
                        }
                        if (authorDetails.containsKey("username")) {
                            author = new String((byte[])authorDetails.get("username"));
                        }
                    }
                }

                // setOldController lets Fresco reuse the recycled view's controller; without a url
                // the theme's default avatar is shown instead.
                if (imageUrl != null && imageUrl.length() > 0) {
                    final Uri uri = Uri.parse(imageUrl);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }
                holder.authorView.setText(author);

                // add time
                Date time = post.date;
                if (time != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Dates from today show only the time, and older ones show the date, both in
                    // the device's default time zone.
                    if (DateUtil.isSameDay(time, new Date())) {
                        holder.timeView.setText(DateUtil.formatTime(appContext, time, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtil.formatDate(appContext, time, TimeZone.getDefault()));
                    }
                } else {
                    // With no date the time view stays visible but empty, which clears text left
                    // over from a recycled row.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));					
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));					
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                String title = post.title;
                // A null or empty title hides the title view, so the other text moves up.
                if (title != null && title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(post.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // An error while binding is logged, and the row is returned even if it was only
                // partly bound.
                Logger.error(ex);
            }
            return v;
        }
    }
}
