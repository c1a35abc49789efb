/*
 * Shows forum search results for the ARG_SEARCH_QUERY extra in the ForumListActivity list, with
 * the query as the screen title. Each row takes its author line from the "type" key, its title
 * from "title" and its text from "text". The query and the keys are set before super.onCreate
 * runs.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import app.net.api.ApiResult;

/** The topics and posts matching the query (extra ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends ForumListActivity {
    public String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        authorKey = "type";
        titleKey = "title";
        textKey = "text";
        super.onCreate(savedInstanceState);
        setTitle(query);
    }

    @Override
    public ApiResult<List<Map<String, Object>>> load() {
        return appContext.forumManager.search(moduleId, query);
    }
}
