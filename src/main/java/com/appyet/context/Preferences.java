/*
 * Keeps forum user names and passwords in the private "forum" SharedPreferences file, one pair per
 * module.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.data.model.ForumSession;

/** A forum module's stored credentials. */
public class Preferences {
    public final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumSession session) {
        // A key joins a prefix with the session's module id, so module 7 gives "UserName7"; the
        // result is null when nothing was stored.
        return prefs.getString("UserName" + session.moduleId, null);
    }

    public void setForumUserName(ForumSession session, String userName) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        prefs.edit().putString("UserName" + session.moduleId, userName).apply();
    }

    public String getForumPassword(ForumSession session) {
        return prefs.getString("Password" + session.moduleId, null);
    }

    public void setForumPassword(ForumSession session, String password) {
        prefs.edit().putString("Password" + session.moduleId, password).apply();
    }
}
