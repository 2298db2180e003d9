/*
 * Hosts the publish flow in one content container and swaps between the publish form and the
 * drafts list as DraftListener callbacks arrive. Selecting a draft reopens the form with that
 * draft's bundle. Saving inserts the draft into the drafts content provider and closes the
 * activity, and cancelling only closes it. The publish fragment is added under the tag
 * "ProfileFragment" in both places it is added, and onBackPressed relies on that tag to find it.
 */
package com.mibelor.app.publish;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;
import com.mibelor.app.datatypes.Draft;
import com.mibelor.app.profile.controllers.ProfileController;

public class PublishActivity extends BaseActivity implements PublishFragment.DraftListener {

    private PublishFragment publishFragment;
    private DraftsFragment draftsFragment;

    /**
     * True while the drafts list is shown. onDraftRequested sets it, onDraftSelected clears it,
     * and onBackPressed reads it.
     */
    private boolean draftsEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity keeps the restored fragment and its state.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            publishFragment = PublishFragment.newInstance(null);
            ft.replace(R.id.content, publishFragment, "ProfileFragment");
            ft.commit();
        }
    }

    @Override
    public void onDraftSelected(Draft draft) {

        draftsEnabled = false;

        publishFragment = PublishFragment.newInstance(draft.getBundle());
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, publishFragment, "ProfileFragment");
        ft.commit();

    }

    @Override
    public void onDraftRequested() {
        draftsEnabled = true;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Later requests reuse the same DraftsFragment instance.
        draftsFragment = (draftsFragment == null) ? draftsFragment = DraftsFragment.newInstance(null) : draftsFragment;
        ft.replace(R.id.content, draftsFragment, DraftsFragment.TAG);
        ft.commit();
    }

    @Override
    public void onSaveDraft(Bundle draftData) {
        Draft d = new Draft(draftData);

        // Only a non-null bundle is stored; the activity finishes either way.
        if (draftData != null) {
            Uri insertUri = Uri.parse("content://com.mibelor.app.provider/drafts");
            ContentResolver contentResolver = getContentResolver();
            contentResolver.insert(insertUri, d.getContentValues());
        }

        finish();
    }

    @Override
    public void onDraftCancelled() {
        finish();
    }

    @Override
    public void onBackPressed() {

        ProfileController profileController = ProfileController.getInstance(this);

        // The default back behavior applies while the drafts list is shown or when no user is
        // logged in. Otherwise the publish fragment handles back itself, and the default is used
        // if that fragment is not found.
        if (draftsEnabled || !profileController.isLogged()) {
            super.onBackPressed();

        } else {
            PublishFragment fragment = (PublishFragment) getFragmentManager().findFragmentByTag("ProfileFragment");
            if (fragment != null) {
                fragment.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }

    }
}
