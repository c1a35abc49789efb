/*
 * Shows the forum's totals on the profile screen. It overrides load() to fetch statistics and
 * show() to fill only the details text from the topics, posts, members and online values, leaving
 * the name and avatar views as the layout has them.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.horse.racing.news.R;

import java.util.Map;

import app.net.api.ApiResult;

/** The forum's totals: topics, posts, members and who is online, on the profile's layout. */
public class ForumStatisticsActivity extends ForumProfileActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
    }

    @Override
    public ApiResult<Map<String, Object>> load() {
        return appContext.forumManager.getStatistics(moduleId);
    }

    @Override
    public void show(Map<String, Object> totals) {
        detailsView.setText(getString(R.string.forum_statistics_details, totals.get("topics"),
                totals.get("posts"), totals.get("members"), totals.get("online")));
    }
}
