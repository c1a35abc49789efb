/*
 * Turns forum actions into XML-RPC calls and the answer structs into results. Every request goes
 * through call. struct and list wrap it: they turn a non-true result into a failed ApiResult
 * carrying result_text, and they log and swallow errors. login, loadCurrentUser, loadForumConfig
 * and getConversations instead let exceptions reach the caller. Sessions live per module id and
 * are created on first use. getSession also sets current, so a module's session must be asked for
 * (directly or through token or loadForumConfig) before login, isLoggedIn or clearSession.
 */
package com.appyet.manager;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.feeditem.util.Logger;
import app.forum.data.model.ForumSession;
import app.net.api.ApiResult;

/**
 * Talks to a forum module's server over XML-RPC ("forum.<name>" calls to the address in the
 * module's JsonData) and keeps each module's session. The calls that take no session state give
 * a failed result, without message, when the server can't be reached.
 */
public class ForumManager {
    public final ApplicationContext context;
    /**
     * Sessions are never removed; there is one for each module id ever asked for.
     */
    public final Hashtable<Long, ForumSession> sessions = new Hashtable<>();
    /** The module that login/isLoggedIn/clearSession act on: the one last asked for. */
    public ForumSession current;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    /**
     * The check and the put run under the lock, so two threads asking for the same new module
     * share one session.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        current = session;
        return session;
    }

    /** Calls "forum.<method>" on the module's server and gives the struct it answers. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(long moduleId, String method, Object... params) throws Exception {
        // The module is read and a new client built on every call, so a changed address applies
        // from the next call.
        String jsonData = context.database.getModule(moduleId).getJsonData();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // JsonData must be a JSON object with a string "url". A missing key makes get return null
        // and the call throws.
        config.setServerURL(new URL(new Gson().fromJson(jsonData, JsonObject.class).get("url").getAsString()));
        // Connecting may take up to 15 seconds and the reply up to 30 before execute throws.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The cast expects the server to answer with a struct.
        return (Map<String, Object>) client.execute("forum." + method, params);
    }

    /** The token of the module's signed-in user; "" (which the server refuses) when signed out. */
    public String token(long moduleId) {
        String token = getSession(moduleId).token;
        return token == null ? "" : token;
    }

    public static boolean succeeded(Map<String, Object> struct) {
        // Only a boolean true counts. A missing result, false or the string "true" all mean
        // failure.
        return Boolean.TRUE.equals(struct.get("result"));
    }

    public static <T> ApiResult<T> failed(Map<String, Object> struct) {
        // The message is result_text, which is null when the server sent none.
        return ApiResult.failed((String) struct.get("result_text"));
    }

    public static ForumSession.ForumUser toUser(Map<String, Object> struct) {
        ForumSession.ForumUser user = new ForumSession.ForumUser();
        user.userId = (String) struct.get("user_id");
        // The name arrives as bytes (an XML-RPC base64 value) and is decoded as UTF-8. The id and
        // icon arrive as plain strings.
        user.userName = new String((byte[]) struct.get("username"), StandardCharsets.UTF_8);
        user.avatarUrl = (String) struct.get("icon_url");
        return user;
    }

    public void loadForumConfig(long moduleId) throws Exception {
        // The server's config struct is stored as it comes; its result is not checked.
        getSession(moduleId).forumConfig = call(moduleId, "getConfig");
    }

    public boolean isLoggedIn() {
        return current != null && current.token != null;
    }

    /** Signs in to the current module's forum; without a user name nothing is asked. */
    public ApiResult<Void> login(String userName, String password) throws Exception {
        // Acts on current as it stands, so getSession for this module must have run first.
        ForumSession session = current;
        if (TextUtils.isEmpty(userName) || password == null) {
            return ApiResult.failed(null);
        }
        Map<String, Object> struct = call(session.moduleId, "login", userName, password);
        if (!succeeded(struct)) {
            return failed(struct);
        }
        // Token and user are set only on success. A refused sign-in leaves any earlier session as
        // it was.
        session.token = (String) struct.get("token");
        session.currentUser = toUser(struct);
        return ApiResult.ok(null);
    }

    /** Reads the signed-in user from the server; a token the server no longer knows is dropped. */
    public void loadCurrentUser(long moduleId) throws Exception {
        ForumSession session = getSession(moduleId);
        // Without a token no request is sent and the user is cleared.
        if (session.token == null) {
            session.currentUser = null;
            return;
        }
        Map<String, Object> struct = call(moduleId, "getUser", session.token);
        if (succeeded(struct)) {
            session.currentUser = toUser(struct);
        } else {
            // Any unsuccessful answer drops the token, so isLoggedIn turns false. An exception
            // leaves the session unchanged.
            session.token = null;
            session.currentUser = null;
        }
    }

    public boolean logout(long moduleId) {
        try {
            // No request is made when signed out. The server's answer decides the result, and the
            // session keeps its token either way; clearSession is what drops it.
            return getSession(moduleId).token != null && succeeded(call(moduleId, "logout", token(moduleId)));
        } catch (Exception ex) {
            Logger.error(ex);
            return false;
        }
    }

    public void clearSession() {
        // Only the current module's session is cleared.
        if (current != null) {
            current.token = null;
            current.currentUser = null;
        }
    }

    /** One page (from 0) of the signed-in user's conversations. */
    @SuppressWarnings("unchecked")
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Page and size become a start offset: page 2 with size 20 asks for 20 conversations from
        // 40.
        Map<String, Object> struct = call(moduleId, "getConversations", token(moduleId), page * pageSize, pageSize);
        if (!succeeded(struct)) {
            return failed(struct);
        }
        ConversationPage result = new ConversationPage();
        result.conversations = new ArrayList<>();
        // The list must be an array. Each entry is a struct copied field by field into a
        // Conversation, and last_time is taken as the Date that XML-RPC delivers.
        for (Object item : (Object[]) struct.get("list")) {
            Map<String, Object> map = (Map<String, Object>) item;
            Conversation conversation = new Conversation();
            conversation.id = (String) map.get("conv_id");
            conversation.title = (String) map.get("title");
            conversation.author = (String) map.get("author");
            conversation.date = (Date) map.get("last_time");
            conversation.participants = (Map<String, Object>) map.get("participants");
            result.conversations.add(conversation);
        }
        return ApiResult.ok(result);
    }

    // The calls below give the server's structs as they come (see the protocol in ForumHandler).

    /** The struct of a call, or failed with the server's message. */
    public ApiResult<Map<String, Object>> struct(long moduleId, String method, Object... params) {
        try {
            Map<String, Object> struct = call(moduleId, method, params);
            // A successful struct is passed back whole. A refusal becomes failed with result_text.
            return succeeded(struct) ? ApiResult.ok(struct) : failed(struct);
        } catch (Exception ex) {
            Logger.error(ex);
            // An unreachable server, a bad address or a bad answer all end here as failed with a
            // null message.
            return ApiResult.failed(null);
        }
    }

    /** The "list" of a call's struct. */
    @SuppressWarnings("unchecked")
    public ApiResult<List<Map<String, Object>>> list(long moduleId, String method, Object... params) {
        ApiResult<Map<String, Object>> struct = struct(moduleId, method, params);
        if (!struct.success) {
            // The failure's message, possibly null, is passed on unchanged.
            return ApiResult.failed(struct.message);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // After a success nothing is caught, so a missing or non-array list throws to the caller.
        for (Object item : (Object[]) struct.data.get("list")) {
            list.add((Map<String, Object>) item);
        }
        return ApiResult.ok(list);
    }

    /** Boards under parentId ("" for the forum's top level). */
    public ApiResult<List<Map<String, Object>>> getBoards(long moduleId, String parentId) {
        return list(moduleId, "getBoards", parentId);
    }

    public ApiResult<List<Map<String, Object>>> getTopics(long moduleId, String boardId) {
        return list(moduleId, "getTopics", boardId);
    }

    public ApiResult<Void> register(long moduleId, String userName, String email, String password) {
        ApiResult<Map<String, Object>> struct = struct(moduleId, "register", userName, email, password);
        // The answer struct is dropped; only success or the server's message is kept.
        return struct.success ? ApiResult.ok(null) : ApiResult.failed(struct.message);
    }

    /** The signed-in user's private messages. */
    public ApiResult<List<Map<String, Object>>> getInbox(long moduleId) {
        return list(moduleId, "getInbox", token(moduleId));
    }

    /** One conversation's messages. */
    public ApiResult<List<Map<String, Object>>> getConversation(long moduleId, String conversationId) {
        return list(moduleId, "getConversation", token(moduleId), conversationId);
    }

    /** Sends a new conversation; the data is its id. */
    public ApiResult<String> newConversation(long moduleId, List<String> recipients, String title, String text) {
        // Recipients go as an XML-RPC array, with the token first as in the other user calls.
        ApiResult<Map<String, Object>> struct = struct(moduleId, "newConversation", token(moduleId), recipients.toArray(), title, text);
        // The new conversation's id is read from conv_id and is null if the server leaves it out.
        return struct.success ? ApiResult.ok((String) struct.data.get("conv_id")) : ApiResult.failed(struct.message);
    }

    public ApiResult<List<Map<String, Object>>> getOnlineUsers(long moduleId) {
        // Sends no token, like getProfile and getStatistics, so it works when signed out.
        return list(moduleId, "getOnlineUsers");
    }

    public ApiResult<Map<String, Object>> getProfile(long moduleId, String userName) {
        return struct(moduleId, "getProfile", userName);
    }

    public ApiResult<Map<String, Object>> getStatistics(long moduleId) {
        return struct(moduleId, "getStatistics");
    }

    public ApiResult<List<Map<String, Object>>> search(long moduleId, String query) {
        // Sends the token, which is "" when signed out.
        return list(moduleId, "search", token(moduleId), query);
    }
}
