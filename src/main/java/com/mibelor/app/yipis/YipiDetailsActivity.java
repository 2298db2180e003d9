/*
 * Screen that shows one yipi's details. In onCreate it picks where the yipi comes from: a
 * parcelled Yipi extra, a "shortUrl" extra, or the path of the launching URI, and it builds a
 * YipiDetailsFragment to match. It exposes the yipi's coordinates to hosted fragments through
 * Positionable and shows a full-screen PhotoFragment when a photo download finishes. The options
 * menu is filtered by item index, and one extra item is shown only to the yipi's author.
 */
package com.mibelor.app.yipis;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;
import com.mibelor.app.common.Base62Encoder;
import com.mibelor.app.common.interfaces.OnPhotoDownloadedListener;
import com.mibelor.app.common.interfaces.Positionable;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.placeline.PhotoFragment;
import com.mibelor.app.profile.controllers.ProfileController;

public class YipiDetailsActivity extends BaseActivity implements Positionable,
		OnPhotoDownloadedListener
{
	private LatLng yipiPosition;
	private Yipi yipi = null;
	private boolean isDestroyed = false;
	private ProfileController profileController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDestroyed = false;
		setContentView(R.layout.activity_details);
		
		final Intent activityIntent = getIntent();
		final Uri data = activityIntent.getData();
		YipiDetailsFragment yipiDetailsFragment = null;
		final FragmentManager fragmentManager = getFragmentManager();
		// The branches are checked in order: a parcelled yipi wins over a short code, and both win
		// over the intent URI.
		if (activityIntent.hasExtra("Yipi")) {
			// The profile controller is only set in this branch, so the author check in
			// onPrepareOptionsMenu only runs for yipis passed as a parcel.
			profileController = ProfileController.getInstance(this);
			yipi = activityIntent.getParcelableExtra("Yipi");
			if (yipi != null) {
				yipiPosition = new LatLng(yipi.Latitude, yipi.Longitude);
			}
			yipiDetailsFragment = YipiDetailsFragment.newInstance(yipi);
		} else if (activityIntent.hasExtra("shortUrl")) {
			final String shorten = activityIntent.getStringExtra("shortUrl");
			yipiDetailsFragment = YipiDetailsFragment.newInstance(shorten);
		} else {
			if (data != null) {
				if (data.getPathSegments() != null
						&& !data.getPathSegments().isEmpty()) {
					// Links on the short-link host carry a short code as their first path segment.
					// Every other link must carry two segments: a base-62 position id and a
					// compressed yipi id.
					if (data.toString().startsWith("http://short.example")) {
						final String shorten = data.getPathSegments().get(0);
						yipiDetailsFragment = YipiDetailsFragment
								.newInstance(shorten);
					} else {
						final String compressedPositionId = data
								.getPathSegments().get(0);
						// For a path like "/abc/def" the segments are ["abc", "def"]. With only
						// one segment the yipi id is null, and the activity finishes.
						final String compressedYipiId = data.getPathSegments().size() > 1 ? data
								.getPathSegments().get(1) : null;
						if (compressedPositionId != null
								&& !compressedPositionId.isEmpty()
								&& compressedYipiId != null
								&& !compressedYipiId.isEmpty()) {
							final String yipiId = Base62Encoder.uncompressedYipiId(compressedYipiId);
							final String positionId = Long.toString(Base62Encoder.fromBase62(compressedPositionId));
							yipiDetailsFragment = YipiDetailsFragment
									.newInstance(positionId, yipiId);
						} else {
							finish();
							return;
						}
					}
				} else {
					// A URI with no path segments is handed to a browser. The method then returns
					// without adding a fragment or finishing.
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(data.toString()));
					startActivity(browserIntent);
					return;
				}
			} else {
				finish();
				return;
			}
		}
		final FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.add(R.id.yipi_fragment, yipiDetailsFragment,
				YipiDetailsFragment.TAG);
		fragmentTransaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fills in the yipi and position again from the intent if onCreate did not set them, for
		// example when the yipi came from a short code or a URI.
		if (yipi == null) {
			yipi = getIntent().getParcelableExtra("Yipi");
		}
		if (yipiPosition == null) {
			if (this.yipi != null)
				this.yipiPosition = new LatLng(this.yipi.Latitude,
						this.yipi.Longitude);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.commit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Menu items are picked by position, not by id, so this depends on the order of items
			// in the inflated menu. Item 1 stays in the overflow menu.
			if (i == 1 || i == 3 || i == 5 || i == 15 || i == 16 || i == 17) {
				item.setEnabled(true);
				item.setVisible(true);
				if (i == 1) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			} else {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
		if (profileController != null) {
			String userId = "";
			if (this.yipi == null && getIntent().hasExtra("Yipi")) {
				this.yipi = getIntent().getParcelableExtra("Yipi");
			}
			if (this.yipi != null && this.yipi.UserId != null
					&& !this.yipi.UserId.isEmpty()) {
				userId = this.yipi.UserId;
			}
			// Item 4 is shown only when the signed-in user's id equals the yipi's author id.
			if (profileController.getUserSessionInfo().getUserId()
					.equals(userId)) {
				menu.getItem(4).setEnabled(true);
				menu.getItem(4).setVisible(true);
			}
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// Set before super so that a photo callback arriving during or after teardown sees the
		// flag and does nothing.
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public LatLng getPosition() {
		return this.yipiPosition;
	}

	@Override
	public void setPosition(Position position) {
	}

	@Override
	public void onPhotoDownloaded(Bitmap imageLoaded) {
		if (!isFinishing() && !isDestroyed) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("image", imageLoaded);
			final PhotoFragment photoFragment = PhotoFragment.newInstance(bundle);
			final FragmentManager fragmentManager = getFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// The photo is added over the details fragment in the same container and put on the
			// back stack, so Back returns to the details.
			fragmentTransaction.add(R.id.yipi_fragment, photoFragment,
					PhotoFragment.TAG);
			fragmentTransaction.addToBackStack(null);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#000000")));
			// The download callback can arrive after the state has been saved, where a plain
			// commit would throw.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

}
