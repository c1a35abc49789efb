package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.account.ForumConversationBoxFragment;

public class ForumConversationActivity extends AppCompatActivity
        implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
    }
}
