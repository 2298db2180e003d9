package com.mibelor.app.friends;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

/**
 * Activity is used to follow friends from Social Networks (Facebook / Twitter)
 * User is able to switch between Social Network lists using buttons or
 * follow all users from both social networks at one time.
 */
public class FollowFriendsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only sets the content view; this activity keeps no state of its own.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_friends);
    }

}
