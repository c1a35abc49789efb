package app.forum.data.model;

import java.util.Map;

/** One forum module's state: the forum's config and the signed-in user. */
public class ForumSession {
    public static class ForumUser {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public final long moduleId;
    /** The server's config struct; null until loaded. */
    public Map<String, Object> forumConfig;
    public ForumUser currentUser;
    /** The server's token for the signed-in user; null when signed out. */
    public String token;

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return currentUser != null && token != null;
    }

    public boolean isGuestSearchEnabled() { return flag("guest_search"); }
    public boolean isSignUpEnabled() { return flag("sign_up"); }
    public boolean isMessageEnabled() { return flag("message"); }
    public boolean isConversationEnabled() { return flag("conversation"); }
    public boolean isPeopleEnabled() { return flag("people"); }
    public boolean isStatisticsEnabled() { return flag("statistics"); }

    public boolean flag(String name) {
        return forumConfig != null && Boolean.TRUE.equals(forumConfig.get(name));
    }
}
