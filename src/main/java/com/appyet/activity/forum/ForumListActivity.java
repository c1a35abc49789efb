package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.horse.racing.news.R;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.feeditem.util.Logger;
import app.net.api.ApiResult;
import app.util.DateUtil;

/**
 * A forum list screen: loads the server's structs once in the background and shows one row per
 * struct, with progress and an empty view. Subclasses name the members a row shows.
 */
public abstract class ForumListActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public ProgressBar progress;
    public LoadTask loadTask;
    /** The struct members shown as a row's author, time, title, text and avatar; null hides the view. */
    public String authorKey, timeKey, titleKey, textKey, iconKey;

    /** Runs in the background: the rows to show. */
    public abstract ApiResult<List<Map<String, Object>>> load() throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_conversation_box);
        listView = findViewById(R.id.list);
        emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        progress = findViewById(R.id.progress);
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /** Shows a struct member: user names come as base64 (byte[]), times as Date. */
    public void setText(TextView view, Map<String, Object> row, String key) {
        Object value = key == null ? null : row.get(key);
        if (value instanceof byte[]) {
            value = new String((byte[]) value);
        } else if (value instanceof Date) {
            Date time = (Date) value;
            value = DateUtil.isSameDay(time, new Date()) ? DateUtil.formatTime(appContext, time, TimeZone.getDefault())
                    : DateUtil.formatDate(appContext, time, TimeZone.getDefault());
        }
        String text = value == null ? "" : value.toString();
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    public class RowAdapter extends ArrayAdapter<Map<String, Object>> {
        public RowAdapter(List<Map<String, Object>> rows) {
            super(ForumListActivity.this, 0, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                if (v == null) {
                    v = LayoutInflater.from(getContext()).inflate(appContext.themeManager.isDarkTheme()
                            ? R.layout.forum_conversation_box_card_dark : R.layout.forum_conversation_box_card_light, parent, false);
                }
                Map<String, Object> row = getItem(position);
                setText((TextView) v.findViewById(R.id.conversationauthor), row, authorKey);
                setText((TextView) v.findViewById(R.id.conversationtime), row, timeKey);
                setText((TextView) v.findViewById(R.id.conversationtitle), row, titleKey);
                setText((TextView) v.findViewById(R.id.shortcontent), row, textKey);
                SimpleDraweeView avatar = v.findViewById(R.id.usericon);
                avatar.setVisibility(iconKey == null ? View.GONE : View.VISIBLE);
                String iconUrl = iconKey == null ? null : (String) row.get(iconKey);
                // An empty or missing icon URL falls back to the theme's default avatar.
                if (iconUrl != null && iconUrl.length() > 0) {
                    avatar.setImageURI(iconUrl);
                } else if (iconKey != null) {
                    avatar.setImageResource(appContext.themeManager.isDarkTheme()
                            ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return v;
        }
    }

    public class LoadTask extends BackgroundTask<Void, Void, ApiResult<List<Map<String, Object>>>> {
        @Override
        public void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public ApiResult<List<Map<String, Object>>> doInBackground(Void... params) {
            try {
                return load();
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<List<Map<String, Object>>> result) {
            if (isDestroyed()) return;
            progress.setVisibility(View.GONE);
            if (result != null && result.success && result.data != null) {
                listView.setAdapter(new RowAdapter(result.data));
                listView.setVisibility(result.data.isEmpty() ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(result.data.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                // The server's message if it sent one.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String text = ApiResult.messageOf(result, getString(R.string.standard_error_message));
                Toast.makeText(ForumListActivity.this, text, Toast.LENGTH_LONG).show();
            }
        }
    }
}
