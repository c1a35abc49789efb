package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.util.Hashtable;

import app.data.forum.ConversationPage;
import app.forum.data.model.ForumSession;
import app.net.api.ApiResult;

/** Talks to a forum module's server over XML-RPC and keeps each module's session. */
public class ForumManager {
    public final ApplicationContext context;
    public final Hashtable<Long, ForumSession> sessions = new Hashtable<>();
    /** The module that login/isLoggedIn/clearSession act on: the one last asked for. */
    public ForumSession current;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        current = session;
        return session;
    }

    public void loadForumConfig(long moduleId) throws Exception {
    }

    public boolean isLoggedIn() {
        return current != null && current.token != null;
    }

    public ApiResult<Void> login(String userName, String password) throws Exception {
        return null;
    }

    public void loadCurrentUser(long moduleId) throws Exception {
    }

    public boolean logout(long moduleId) {
        return false;
    }

    public void clearSession() {
    }

    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        return null;
    }
}
