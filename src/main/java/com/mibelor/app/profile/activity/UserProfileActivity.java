/*
 * Hosts a ProfileFragment for the user id passed in the launch extras, and lays a PhotoFragment
 * over it when a photo download reports back through onPhotoDownloaded. The isDestroyed flag, set
 * in onDestroy, lets that late callback skip fragment work once the activity is gone. The photo
 * fragment goes on the back stack, so Back removes it and shows the profile again.
 */
package com.mibelor.app.profile.activity;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseLocationActivity;
import com.mibelor.app.common.interfaces.OnPhotoDownloadedListener;
import com.mibelor.app.placeline.PhotoFragment;
import com.mibelor.app.profile.ProfileFragment;

public class UserProfileActivity extends BaseLocationActivity implements OnPhotoDownloadedListener {

	private boolean isDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDestroyed = false;
		setContentView(R.layout.activity_user_profile);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Stays empty when the activity was started without extras; if extras exist but lack
		// "userId", getString returns null instead.
		String userId = "";

		if (getIntent().getExtras() != null) {
			userId = getIntent().getExtras().getString("userId");
		}
		// A recreated activity keeps the restored fragment.
		if (savedInstanceState == null) {
			getFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, ProfileFragment.newInstance(userId, false), "ProfileFragment")
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onPhotoDownloaded(Bitmap bitmap) {
		// The download callback can arrive after the user has left, so the fragment is only added
		// while the activity is neither finishing nor destroyed.
		if (!isFinishing() && !isDestroyed) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("image", bitmap);
			PhotoFragment photoFragment = PhotoFragment.newInstance(bundle);

			if (getActionBar() != null) {
				// Turns the action bar black while the photo is shown; this class never sets it
				// back.
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
			}

			if (!isFinishing()) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft = ft.add(android.R.id.content, photoFragment, PhotoFragment.TAG)
	                    .addToBackStack(null);
	            // The download can finish after the state is saved.
	            ft.commitAllowingStateLoss();
			}
		}
	}
}
