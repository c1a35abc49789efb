/*
 * Holds the conversation chosen on one forum screen so that another screen can read it.
 */
package com.appyet.context;

import app.data.forum.Conversation;

/** What the forum screens hand on to each other. */
public class ForumState {
    public Conversation selectedConversation;
}
