/*
 * The caller puts a Bitmap under "image" in the arguments bundle, and onCreateView sets it on the
 * big image view. The no-title, full-screen black theme set in onCreate takes effect when the
 * fragment is shown as a dialog.
 */
package com.mibelor.app.placeline;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mibelor.app.R;

/**
 * Shows the downloaded photo in the "image" argument full screen, either as a dialog or added to
 * a container.
 */
public class PhotoFragment extends DialogFragment {

	public static final String TAG = "PhotoFragment";

	public static PhotoFragment newInstance(Bundle args) {
		PhotoFragment fragment = new PhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_photo, container, false);
		// Requires arguments: without a bundle, getArguments() is null and this throws. A missing
		// key gives a null bitmap, leaving the image view empty.
		Bitmap image = getArguments().getParcelable("image");
		((ImageView) v.findViewById(R.id.yipi_photo_big)).setImageBitmap(image);
		return v;
	}
}
