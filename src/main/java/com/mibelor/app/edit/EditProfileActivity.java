/*
 * Shows the profile editing screen and turns the back key into up navigation to the parent
 * activity.
 */
package com.mibelor.app.edit;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

public class EditProfileActivity extends BaseActivity
{

	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
    }
    
    
    /*
     * Handles the back button by navigating up to the parent activity,
     * or finishing when there is none.
     */
    @Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// On API 16 and below, the support helper performs the up navigation. Newer versions
			// use the platform method and finish instead when no parent intent is declared.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
			{
				  NavUtils.navigateUpFromSameTask(this);
			}
			else
			{
				if (getParentActivityIntent() == null)
				{
					finish();
				}
				else
				{
					navigateUpTo(getParentActivityIntent());
				}
			}
			// The superclass is not called for the back key, so only the navigation above runs for
			// it. Every other key goes to the default handling.
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
