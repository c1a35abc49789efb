/*
 * Shows one forum user's profile, loaded off the main thread. onCreate reads the module id and
 * user name extras, binds the views and starts a LoadTask at once. The task calls load() in the
 * background and hands the returned map to show() on success, or shows a toast otherwise. load()
 * and show() are the two points a subclass overrides to put other data on the same layout.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.horse.racing.news.R;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.feeditem.util.Logger;
import app.net.api.ApiResult;
import app.util.DateUtil;

/** A user's profile (extra ARG_USER_NAME): name, avatar, post count and when they joined. */
public class ForumProfileActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String userName;
    public SimpleDraweeView avatarView;
    public TextView nameView;
    public TextView detailsView;
    public ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userName = getIntent().getStringExtra("ARG_USER_NAME");
        setContentView(R.layout.forum_profile);
        setTitle(R.string.profile);
        avatarView = findViewById(R.id.usericon);
        nameView = findViewById(R.id.profile_name);
        detailsView = findViewById(R.id.profile_details);
        progress = findViewById(R.id.progress);
        new LoadTask().execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, ApiResult<Map<String, Object>>> {
        @Override
        public void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public ApiResult<Map<String, Object>> doInBackground(Void... params) {
            try {
                return load();
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<Map<String, Object>> result) {
            // The activity may have closed while loading; returning here keeps the task from
            // touching its views or showing a toast after it is destroyed.
            if (isDestroyed()) return;
            progress.setVisibility(View.GONE);
            // A null result (an exception in the background), an unsuccessful one and one without
            // data all end in the same toast, and show() is not called.
            if (result == null || !result.success || result.data == null) {
                String text = ApiResult.messageOf(result, getString(R.string.standard_error_message));
                Toast.makeText(ForumProfileActivity.this, text, Toast.LENGTH_LONG).show();
                return;
            }
            show(result.data);
        }
    }

    /** The struct this screen shows. */
    public ApiResult<Map<String, Object>> load() {
        return appContext.forumManager.getProfile(moduleId, userName);
    }

    /**
     * Runs on the main thread with a non-null map; an override replaces all of this, the avatar
     * handling included.
     */
    public void show(Map<String, Object> profile) {
        // The user name arrives as raw bytes and is turned into text with the platform's default
        // charset.
        nameView.setText(new String((byte[]) profile.get("username")));
        Date joined = (Date) profile.get("joined");
        // post_count goes into the format string as stored; a missing join date shows as an empty
        // string instead of a date formatted in the device's time zone.
        detailsView.setText(getString(R.string.forum_profile_details, profile.get("post_count"),
                joined == null ? "" : DateUtil.formatDate(appContext, joined, TimeZone.getDefault())));
        String iconUrl = (String) profile.get("icon_url");
        avatarView.setVisibility(View.VISIBLE);
        // An empty icon URL falls back to the theme's default avatar.
        if (iconUrl != null && iconUrl.length() > 0) {
            avatarView.setImageURI(iconUrl);
        } else {
            avatarView.setImageResource(appContext.themeManager.isDarkTheme()
                    ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
        }
    }
}
