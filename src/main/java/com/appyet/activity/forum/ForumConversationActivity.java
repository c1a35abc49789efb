package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.horse.racing.news.R;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import app.common.BackgroundTask;
import app.forum.account.ForumConversationBoxFragment;
import app.net.api.ApiResult;

/**
 * The signed-in user's conversations (ForumConversationBoxFragment for "ARG_MODULE_ID"); a chosen
 * conversation's messages show in a dialog.
 */
public class ForumConversationActivity extends AppCompatActivity
        implements ForumConversationBoxFragment.OnConversationSelectedListener {
    public ApplicationContext appContext;
    public ForumConversationBoxFragment boxFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setTitle(R.string.conversations);
        boxFragment = (ForumConversationBoxFragment) getSupportFragmentManager().findFragmentByTag("ForumConversationBox");
        if (boxFragment == null) {
            boxFragment = new ForumConversationBoxFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            boxFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, boxFragment, "ForumConversationBox").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The fragment starts the new conversation through this activity (request 8): hand it on. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boxFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        new MessagesTask(moduleId, conversationId).execute();
    }

    /** Loads one conversation's messages and shows them, sender and time over each text. */
    public class MessagesTask extends BackgroundTask<Void, Void, ApiResult<List<Map<String, Object>>>> {
        public final long moduleId;
        public final String conversationId;

        public MessagesTask(long moduleId, String conversationId) {
            this.moduleId = moduleId;
            this.conversationId = conversationId;
        }

        @Override
        public ApiResult<List<Map<String, Object>>> doInBackground(Void... params) {
            return appContext.forumManager.getConversation(moduleId, conversationId);
        }

        @Override
        public void onPostExecute(ApiResult<List<Map<String, Object>>> result) {
            if (isFinishing()) {
                return;
            }
            if (!result.success) {
                Toast.makeText(ForumConversationActivity.this,
                        ApiResult.messageOf(result, getString(R.string.standard_error_message)), Toast.LENGTH_LONG).show();
                return;
            }
            StringBuilder text = new StringBuilder();
            for (Map<String, Object> message : result.data) {
                text.append(new String((byte[]) message.get("sender"), StandardCharsets.UTF_8)).append(" · ")
                        .append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(message.get("time")))
                        .append('\n').append(message.get("text")).append("\n\n");
            }
            new MaterialAlertDialogBuilder(ForumConversationActivity.this)
                    .setTitle(appContext.forumState.selectedConversation.title)
                    .setMessage(text.toString().trim())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
