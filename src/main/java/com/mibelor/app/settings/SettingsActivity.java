/*
 * Shows one of two preference screens full-window, chosen by the "type" intent extra, and sets the
 * action bar title to match. When the intent carries a "fromRegister" extra, it also inflates a
 * menu in which only the item at position 9 stays visible, and both the home and confirm items act
 * as back. The isDestroyed flag follows the lifecycle so that the logout callback from
 * ConfigFragment finishes only a live activity.
 */
package com.mibelor.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import com.mibelor.app.R;

public class SettingsActivity extends Activity implements
        ConfigFragment.Callbacks{

	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        isDestroyed = false;

		
		// Defaults to empty, so an intent with no "type" extra shows AboutFragment. Only an extra
		// that is present but holds null falls back to "settings".
		String type = "";
		if(getIntent().getExtras() != null && getIntent().hasExtra("type")){
			type = getIntent().getExtras().getString("type");
			if(type == null)
				type = "settings";
		}
		
		PreferenceFragment pf;
		if("settings".equals(type)){
			if(getActionBar()!= null)
				getActionBar().setTitle(R.string.action_settings);
			pf = new ConfigFragment();
		}
		else{
			if(getActionBar()!= null)
				getActionBar().setTitle(R.string.settings_about);
			pf = new AboutFragment();
		}
		// Replacing into android.R.id.content needs no layout file. The fragment takes the whole
		// window.
		getFragmentManager().beginTransaction().replace(android.R.id.content, pf).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isDestroyed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        // Without "fromRegister" no custom menu was inflated, so all handling goes to the base
        // class.
        if(getIntent().hasExtra("fromRegister")){
            switch (item.getItemId()){
                case  android.R.id.home:
                    onBackPressed();
                    break;
                case R.id.action_confirm:
                    onBackPressed();
                    break;
                default:
                    retVal = super.onOptionsItemSelected(item);
                    break;
            }
        }
        else
            retVal = super.onOptionsItemSelected(item);

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal;
        if(getIntent().hasExtra("fromRegister")){
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.base, menu);
            retVal = true;
        }
        else
            retVal = super.onCreateOptionsMenu(menu);

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal;
        if(getIntent().hasExtra("fromRegister")){
            super.onPrepareOptionsMenu(menu);

            // Only the item at index 9 is shown and enabled. In a menu with ten items or fewer,
            // every other item is hidden, so a menu of nine items or fewer ends up fully hidden.
            if(menu.size() > 0){

                for(int i = 0; i < menu.size(); i++){
                    if(i == 9){
                        menu.getItem(i).setEnabled(true);
                        menu.getItem(i).setVisible(true);
                    }
                    else{
                        menu.getItem(i).setEnabled(false);
                        menu.getItem(i).setVisible(false);
                    }
                }
            }
            retVal = true;
        }
        else
            retVal = super.onPrepareOptionsMenu(menu);

        return retVal;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    private boolean isDestroyed;
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onLogout() {

        // Guards against finishing an activity that is already finishing, being recreated for a
        // configuration change, or destroyed.
        if(!isFinishing() && !isChangingConfigurations() && !isDestroyed)
            finish();
    }
}
