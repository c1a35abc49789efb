/*
 * One page of conversations as the forum server returns it.
 */
package app.data.forum;

import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations;
}
