package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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

    /** Signs in to the current module's forum. */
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

    // The calls below return the server's structs as they come (see the protocol in ForumServer).

    /** Boards under parentId ("" for the forum's top level). */
    public ApiResult<List<Map<String, Object>>> getBoards(long moduleId, String parentId) { return null; }

    public ApiResult<List<Map<String, Object>>> getTopics(long moduleId, String boardId) { return null; }

    public ApiResult<Void> register(long moduleId, String userName, String email, String password) { return null; }

    /** The signed-in user's private messages. */
    public ApiResult<List<Map<String, Object>>> getInbox(long moduleId) { return null; }

    /** One conversation's messages. */
    public ApiResult<List<Map<String, Object>>> getConversation(long moduleId, String conversationId) { return null; }

    /** Sends a new conversation; the data is its id. */
    public ApiResult<String> newConversation(long moduleId, List<String> recipients, String title, String text) { return null; }

    public ApiResult<List<Map<String, Object>>> getOnlineUsers(long moduleId) { return null; }

    public ApiResult<Map<String, Object>> getProfile(long moduleId, String userName) { return null; }

    public ApiResult<Map<String, Object>> getStatistics(long moduleId) { return null; }

    public ApiResult<List<Map<String, Object>>> search(long moduleId, String query) { return null; }
}
