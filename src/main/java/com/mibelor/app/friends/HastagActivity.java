/*
 * Displays the activity_hastag layout; all other behavior comes from BaseActivity.
 */
package com.mibelor.app.friends;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

public class HastagActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hastag);
    }
}
