/*
 * Lists who is online, using the ForumListActivity list: each row's title comes from the
 * "username" key and its icon from "icon_url", with both keys set before super.onCreate runs.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.horse.racing.news.R;

import java.util.List;
import java.util.Map;

import app.net.api.ApiResult;

/** Who is online: name and avatar. */
public class ForumPeopleActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        titleKey = "username";
        iconKey = "icon_url";
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }

    @Override
    public ApiResult<List<Map<String, Object>>> load() {
        return appContext.forumManager.getOnlineUsers(moduleId);
    }
}
