/*
 * Reuses the sign-in screen for registration. It retitles the screen and the button, shows the
 * email field, and overrides send() so that registration happens before sign-in.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.horse.racing.news.R;

import app.net.api.ApiResult;

/** Registers a new user on the forum, then signs in as ForumSignInActivity does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        submitButton.setText(R.string.sign_up);
        emailText.setVisibility(View.VISIBLE);
    }

    @Override
    public ApiResult<Void> send(String userName, String email, String password) throws Exception {
        // A failed or null registration result is returned as is, so no login is tried. On
        // success, super.send signs in with the same user name and password and stores them.
        ApiResult<Void> result = appContext.forumManager.register(moduleId, userName, email, password);
        if (result == null || !result.success) {
            return result;
        }
        return super.send(userName, email, password);
    }
}
