package com.horse.racing.news.stubs;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the forum stand-in (ForumServer): the forum's XML-RPC calls over the data file. It
 * checks passwords, keeps the signed-in users by token, pages, searches and counts, and keeps
 * sign-ups and new conversations in memory. User names go out as bytes (base64).
 */
public class ForumHandler {
    static class User { String id, name, password, email, avatar; Date joined; boolean online; }
    static class Board { String id, parent, name, description; }
    static class Topic { String id, board, title, author; }
    static class Post { String topic, author, text; }
    static class Message { String sender, text; Date time; }
    static class Conversation { String id, title; List<String> participants; List<Message> messages; }
    static class PrivateMessage { String to, sender, subject; Date time; }
    static class Data {
        Map<String, Boolean> config;
        List<User> users;
        List<Board> boards;
        List<Topic> topics;
        List<Post> posts;
        List<Conversation> conversations;
        List<PrivateMessage> messages;
    }

    final Data data;
    /** Token to signed-in user. */
    public final Map<String, User> signedIn = new HashMap<>();

    public ForumHandler(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath())) {
            data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(reader, Data.class);
        }
    }

    public synchronized Map<String, Object> getConfig() {
        return new HashMap<>(data.config);
    }

    public synchronized Map<String, Object> login(String userName, String password) {
        User user = user(userName);
        // Passwords are compared as stored plain text. Names match ignoring case and surrounding
        // spaces (see user()).
        if (user == null || !user.password.equals(password)) {
            return failed("Wrong user name or password");
        }
        // Tokens live only in signedIn, so every sign-in ends when the handler is built again.
        String token = UUID.randomUUID().toString();
        signedIn.put(token, user);
        Map<String, Object> result = userStruct(user, true);
        result.put("token", token);
        return result;
    }

    public synchronized Map<String, Object> getUser(String token) {
        User user = signedIn.get(token);
        return user == null ? failed("Please sign in") : userStruct(user, true);
    }

    public synchronized Map<String, Object> logout(String token) {
        return signedIn.remove(token) == null ? failed("Please sign in") : ok();
    }

    public synchronized Map<String, Object> register(String userName, String email, String password) {
        if (userName.trim().isEmpty() || email.trim().isEmpty() || password.isEmpty()) {
            return failed("Please fill in every field");
        }
        if (user(userName) != null) {
            return failed("The user name " + userName + " is taken");
        }
        User user = new User();
        // New ids are the list size plus one, counting on from the users in the data file.
        user.id = String.valueOf(data.users.size() + 1);
        user.name = userName.trim();
        user.email = email;
        user.password = password;
        user.avatar = "";
        user.joined = new Date();
        data.users.add(user);
        return ok();
    }

    public synchronized Map<String, Object> getBoards(String parentId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Board board : data.boards) {
            if (board.parent.equals(parentId)) {
                list.add(struct("board_id", board.id, "name", board.name, "description", board.description,
                        "sub_count", (int) data.boards.stream().filter(b -> b.parent.equals(board.id)).count(),
                        "topic_count", (int) data.topics.stream().filter(t -> t.board.equals(board.id)).count()));
            }
        }
        return list(list);
    }

    public synchronized Map<String, Object> getTopics(String boardId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Topic topic : data.topics) {
            if (topic.board.equals(boardId)) {
                list.add(struct("topic_id", topic.id, "title", topic.title, "author", bytes(topic.author),
                        "post_count", (int) data.posts.stream().filter(p -> p.topic.equals(topic.id)).count()));
            }
        }
        return list(list);
    }

    /** The user's conversations, the latest first, count of them from start. */
    public synchronized Map<String, Object> getConversations(String token, int start, int count) {
        User user = signedIn.get(token);
        if (user == null) {
            return failed("Please sign in");
        }
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : data.conversations) {
            if (conversation.participants.contains(user.name)) {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((Conversation c) -> last(c).time).reversed());
        List<Map<String, Object>> list = new ArrayList<>();
        // Paging takes a slice of the sorted list, clamped to its size. With 3 conversations,
        // start 2 and count 5 give only the third one, and a start past the end gives an empty
        // list while total still reports 3.
        for (Conversation conversation : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
            Map<String, Object> participants = new HashMap<>();
            for (String name : conversation.participants) {
                participants.put(user(name).id, userStruct(user(name), false));
            }
            list.add(struct("conv_id", conversation.id, "title", conversation.title,
                    "author", user(conversation.participants.get(0)).id, "last_time", last(conversation).time,
                    "participants", participants));
        }
        Map<String, Object> result = list(list);
        result.put("total", mine.size());
        return result;
    }

    public synchronized Map<String, Object> getConversation(String token, String conversationId) {
        User user = signedIn.get(token);
        if (user == null) {
            return failed("Please sign in");
        }
        for (Conversation conversation : data.conversations) {
            if (conversation.id.equals(conversationId) && conversation.participants.contains(user.name)) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Message message : conversation.messages) {
                    list.add(struct("sender", bytes(message.sender), "time", message.time, "text", message.text));
                }
                return list(list);
            }
        }
        return failed("No such conversation");
    }

    public synchronized Map<String, Object> newConversation(String token, Object[] recipients, String title, String text) {
        User user = signedIn.get(token);
        if (user == null) {
            return failed("Please sign in");
        }
        if (recipients.length == 0 || title.trim().isEmpty() || text.trim().isEmpty()) {
            return failed("Please fill in every field");
        }
        Conversation conversation = new Conversation();
        conversation.participants = new ArrayList<>();
        conversation.participants.add(user.name);
        for (Object recipient : recipients) {
            User other = user((String) recipient);
            if (other == null) {
                return failed("No user named " + recipient);
            }
            conversation.participants.add(other.name);
        }
        Message message = new Message();
        message.sender = user.name;
        message.time = new Date();
        message.text = text;
        conversation.id = String.valueOf(data.conversations.size() + 1);
        conversation.title = title;
        conversation.messages = new ArrayList<>();
        conversation.messages.add(message);
        data.conversations.add(conversation);
        Map<String, Object> result = ok();
        result.put("conv_id", conversation.id);
        return result;
    }

    public synchronized Map<String, Object> getInbox(String token) {
        User user = signedIn.get(token);
        if (user == null) {
            return failed("Please sign in");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (PrivateMessage message : data.messages) {
            if (message.to.equals(user.name)) {
                list.add(struct("sender", bytes(message.sender), "subject", message.subject, "time", message.time));
            }
        }
        return list(list);
    }

    public synchronized Map<String, Object> getOnlineUsers() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User user : data.users) {
            if (isOnline(user)) {
                list.add(userStruct(user, false));
            }
        }
        return list(list);
    }

    public synchronized Map<String, Object> getProfile(String userName) {
        User user = user(userName);
        if (user == null) {
            return failed("No such user");
        }
        Map<String, Object> result = userStruct(user, true);
        result.put("post_count", (int) data.posts.stream().filter(p -> p.author.equals(user.name)).count());
        result.put("joined", user.joined);
        return result;
    }

    public synchronized Map<String, Object> getStatistics() {
        return struct("result", true, "topics", data.topics.size(), "posts", data.posts.size(),
                "members", data.users.size(), "online", (int) data.users.stream().filter(this::isOnline).count());
    }

    /** Topics whose title and posts whose text hold the query; a guest only when the forum allows. */
    public synchronized Map<String, Object> search(String token, String query) {
        // An empty token means a guest, who may search only when the data file's config sets
        // guest_search.
        if (token.isEmpty() ? !data.config.get("guest_search") : !signedIn.containsKey(token)) {
            return failed("Please sign in");
        }
        String term = query.toLowerCase();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Topic topic : data.topics) {
            // Matching is a case-insensitive substring test. A topic whose title and two posts
            // match gives one topic row and two post rows.
            if (topic.title.toLowerCase().contains(term)) {
                list.add(struct("type", "topic", "title", topic.title, "text", "", "topic_id", topic.id));
            }
            for (Post post : data.posts) {
                if (post.topic.equals(topic.id) && post.text.toLowerCase().contains(term)) {
                    list.add(struct("type", "post", "title", topic.title, "text", post.text, "topic_id", topic.id));
                }
            }
        }
        return list(list);
    }

    private boolean isOnline(User user) {
        // Here a user counts as online through the data file's flag or a live sign-in, with no
        // notion of idle time.
        return user.online || signedIn.containsValue(user);
    }

    private User user(String name) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(name.trim())) {
                return user;
            }
        }
        return null;
    }

    private static Message last(Conversation conversation) {
        return conversation.messages.get(conversation.messages.size() - 1);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> userStruct(User user, boolean withResult) {
        Map<String, Object> result = struct("user_id", user.id, "username", bytes(user.name), "icon_url", user.avatar);
        if (withResult) {
            result.put("result", true);
        }
        return result;
    }

    private static Map<String, Object> list(List<Map<String, Object>> list) {
        return struct("result", true, "list", list);
    }

    private static Map<String, Object> ok() {
        return struct("result", true);
    }

    private static Map<String, Object> failed(String text) {
        return struct("result", false, "result_text", text);
    }

    /** A struct of the keys and values given in turn. */
    private static Map<String, Object> struct(Object... keysAndValues) {
        Map<String, Object> struct = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return struct;
    }
}
