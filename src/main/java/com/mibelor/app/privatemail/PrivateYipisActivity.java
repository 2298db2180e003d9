/*
 * Screen for private messages that, on top of BaseActivity's setup, only sets its layout when
 * created.
 */
package com.mibelor.app.privatemail;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

public class PrivateYipisActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_yipis);

    }

}
