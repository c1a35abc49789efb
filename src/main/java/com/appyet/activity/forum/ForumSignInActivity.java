package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

public class ForumSignInActivity extends AppCompatActivity {
}
