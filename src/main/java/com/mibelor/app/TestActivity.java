/*
 * Declares an activity that adds no behaviour beyond the platform Activity.
 */
package com.mibelor.app;

import android.app.Activity;

public class TestActivity extends Activity {
}
