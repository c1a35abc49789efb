/*
 * Lets the user write a new forum conversation and sends it off the main thread. The submit button
 * starts a SendTask. The task reads the three fields in onPreExecute, calls the forum manager in
 * doInBackground, and in onPostExecute either sets result code 1 and closes or shows an error
 * toast. The module id comes from the ARG_MODULE_ID extra and is kept in a field so the task can
 * use it.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.horse.racing.news.R;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import app.feeditem.util.Logger;
import app.net.api.ApiResult;

/**
 * Sends a new conversation to the comma-separated recipients and returns result code 1, which
 * makes the conversation list reload; a failure shows the server's message and stays.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipientsText;
    public EditText titleText;
    public EditText messageText;
    public ProgressBar progress;
    public SendTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Without the extra the id is 0, and that 0 is passed to the forum manager unchanged.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation);
        recipientsText = findViewById(R.id.recipients);
        titleText = findViewById(R.id.conversation_title);
        messageText = findViewById(R.id.conversation_text);
        progress = findViewById(R.id.progress);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task starts only when none has run yet or the last one has finished, so
                // extra taps while a send is pending or running are ignored and the conversation
                // is not posted twice.
                if (sendTask == null || sendTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    sendTask = new SendTask();
                    sendTask.execute();
                }
            }
        });
    }

    /**
     * The fields are filled from the views on the main thread in onPreExecute and only read in
     * doInBackground, so the background call never touches a view.
     */
    public class SendTask extends BackgroundTask<Void, Void, ApiResult<String>> {
        public List<String> recipients = new ArrayList<>();
        public String title;
        public String text;

        @Override
        public void onPreExecute() {
            // Splits on commas and keeps each trimmed, non-empty name, so "x, ,y," gives [x, y];
            // an empty field gives an empty list.
            for (String name : recipientsText.getText().toString().split(",")) {
                if (name.trim().length() > 0) {
                    recipients.add(name.trim());
                }
            }
            title = titleText.getText().toString().trim();
            // Unlike the title, the body is not trimmed, so its leading and trailing whitespace is
            // sent as typed.
            text = messageText.getText().toString();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public ApiResult<String> doInBackground(Void... params) {
            try {
                return appContext.forumManager.newConversation(moduleId, recipients, title, text);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<String> result) {
            progress.setVisibility(View.GONE);
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else {
                String message = ApiResult.messageOf(result, getString(R.string.standard_error_message));
                Toast.makeText(ForumNewConversationActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
