/*
 * Signs a user in to one forum module. The submit button starts a SubmitTask, which reads the
 * fields on the main thread and runs send() in the background. Back on the main thread it either
 * closes with RESULT_OK or shows a toast. send() is the step a subclass overrides, so
 * ForumSignUpActivity shares this screen, the task and the result handling.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.horse.racing.news.R;

import app.common.BackgroundTask;
import app.feeditem.util.Logger;
import app.forum.data.model.ForumSession;
import app.net.api.ApiResult;

/**
 * Signs in to a forum module. Success stores the user name and password for the module and
 * returns RESULT_OK; a failure shows the server's message and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameText;
    public EditText emailText;
    public EditText passwordText;
    public Button submitButton;
    public ProgressBar progress;
    public SubmitTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        userNameText = findViewById(R.id.user_name);
        emailText = findViewById(R.id.email);
        passwordText = findViewById(R.id.password);
        progress = findViewById(R.id.progress);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task starts only when none has run yet or the last one has finished, so
                // repeated taps during a sign-in are ignored.
                if (submitTask == null || submitTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    submitTask = new SubmitTask();
                    submitTask.execute();
                }
            }
        });
    }

    /** Runs in the background: signs in and, on success, stores the credentials. */
    public ApiResult<Void> send(String userName, String email, String password) throws Exception {
        // The session is fetched for this module so its module id can key the stored credentials
        // below.
        ForumSession session = appContext.forumManager.getSession(moduleId);
        ApiResult<Void> result = appContext.forumManager.login(userName, password);
        if (result != null && result.success) {
            // The current user is loaded and the credentials saved only after a successful login;
            // a failed or null result is returned unchanged for onPostExecute to report.
            appContext.forumManager.loadCurrentUser(moduleId);
            // Both values are stored under keys built from the session's module id, so each module
            // keeps its own user name and password.
            appContext.preferences.setForumUserName(session, userName);
            appContext.preferences.setForumPassword(session, password);
        }
        return result;
    }

    /**
     * The fields are copied from the views in onPreExecute on the main thread, so doInBackground
     * reads plain strings and never a view.
     */
    public class SubmitTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
        public String userName;
        public String email;
        public String password;

        @Override
        public void onPreExecute() {
            userName = userNameText.getText().toString().trim();
            email = emailText.getText().toString().trim();
            // The password is not trimmed, so surrounding spaces count as part of it, while the
            // user name and email are trimmed.
            password = passwordText.getText().toString();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public ApiResult<Void> doInBackground(Void... params) {
            try {
                return send(userName, email, password);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<Void> result) {
            progress.setVisibility(View.GONE);
            if (result != null && result.success) {
                setResult(RESULT_OK);
                finish();
            } else {
                String text = ApiResult.messageOf(result, getString(R.string.standard_error_message));
                Toast.makeText(ForumSignInActivity.this, text, Toast.LENGTH_LONG).show();
            }
        }
    }
}
