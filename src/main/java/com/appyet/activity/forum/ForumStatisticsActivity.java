package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.horse.racing.news.R;

import java.util.Map;

import app.common.BackgroundTask;
import app.feeditem.util.Logger;
import app.net.api.ApiResult;

/** The forum's totals: topics, posts, members and who is online. */
public class ForumStatisticsActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public TextView detailsView;
    public ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_profile);
        setTitle(R.string.statistics);
        detailsView = (TextView) findViewById(R.id.profile_details);
        progress = (ProgressBar) findViewById(R.id.progress);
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
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<Map<String, Object>> result) {
            if (isDestroyed()) return;
            progress.setVisibility(View.GONE);
            if (result == null || !result.success || result.data == null) {
                String text = result != null && result.message != null && result.message.length() > 0
                        ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumStatisticsActivity.this, text, Toast.LENGTH_LONG).show();
                return;
            }
            Map<String, Object> totals = result.data;
            detailsView.setText(getString(R.string.forum_statistics_details, totals.get("topics"),
                    totals.get("posts"), totals.get("members"), totals.get("online")));
        }
    }
}
