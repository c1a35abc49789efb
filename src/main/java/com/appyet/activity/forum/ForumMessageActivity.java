package com.appyet.activity.forum;

import android.os.Bundle;

import com.horse.racing.news.R;

import java.util.List;
import java.util.Map;

import app.net.api.ApiResult;

/** The signed-in user's private messages: sender, subject and time. */
public class ForumMessageActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        authorKey = "sender";
        timeKey = "time";
        titleKey = "subject";
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
    }

    @Override
    public ApiResult<List<Map<String, Object>>> load() {
        return appContext.forumManager.getInbox(moduleId);
    }
}
