/*
 * Shows one short message at a time, either in an information frame or an error frame, and sends
 * an analytics event each time one is opened. Each setter hides the other frame and clears its
 * text, so getMessages normally reports a single text. The click handler matches that text against
 * known string resources: the position error opens location settings, and the connection error
 * opens wireless settings. Any other message opens PrivateYipisActivity when the profile is logged
 * in.
 */
package com.mibelor.app.views;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.mibelor.app.R;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.profile.controllers.ProfileController;

public class AlertView extends FrameLayout {

	/**
	 * Static, so it holds the context of whichever AlertView was constructed last. The static
	 * click listener reads it because it has no reference to its own view's context.
	 */
	private static Context myContext;
	private View informationFrame;
	private View errorFrame;
	private TextView error;
	private TextView information;

	public AlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myContext = context;
		onCreate();
	}

	public AlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
		onCreate();
	}

	public AlertView(Context context) {
		super(context);
		myContext = context;
		onCreate();
	}

	/**
	 * Every constructor runs this. The setters, close and setBackgroundColor all dereference the
	 * cached children, so they depend on it having run.
	 */
	public void onCreate() {
		inflate(getContext(), R.layout.view_alert, this);
		informationFrame = findViewById(R.id.information_frame);
		errorFrame = findViewById(R.id.error_frame);
		error = (TextView) findViewById(R.id.error);
		information = (TextView) findViewById(R.id.information);
		setOnClickListener(new alertClick());
	}

	public void setInformation(String message) {
		// Every call sends one event, even when the same message is shown again.
		Tracker myTracker = EasyTracker.getInstance(getContext());
		myTracker.send(MapBuilder.createEvent("view_alert", "open", "InfoAlert", 1L).build());

		informationFrame.setVisibility(VISIBLE);
		errorFrame.setVisibility(GONE);
		information.setText(message);
		error.setText("");
	}

	public String getInformation() {
		return information.getText() != null ? information.getText().toString() : "";
	}

	public void setInformation(int id) {
		setInformation(getContext().getString(id));
	}

	public String getError() {
		return error.getText() != null ? error.getText().toString() : "";
	}

	public void setError(int id) {
		setError(getContext().getString(id));
	}

	public void setError(String message) {
		Tracker myTracker = EasyTracker.getInstance(getContext());
		myTracker.send(MapBuilder.createEvent("view_alert", "open", "ErrorAlert", 1L).build());

		informationFrame.setVisibility(GONE);
		errorFrame.setVisibility(VISIBLE);
		error.setText(message);
		information.setText("");
	}

	/**
	 * Clearing both texts makes getMessages return noinfo afterwards.
	 */
	public void close() {
		informationFrame.setVisibility(GONE);
		information.setText("");
		errorFrame.setVisibility(GONE);
		error.setText("");
	}

	/**
	 * Returns "noinfo" when both texts are empty, the one non-empty text, or "multipleinfo" when
	 * both are set. Each setter hides the other frame and clears its text, so setError("a") then
	 * setInformation("b") gives "b".
	 */
	public String getMessages() {
		String infos = information.getText().toString();
		String errors = error.getText().toString();
		if (infos == null || infos.length() == 0) {
			if (errors == null || errors.length() == 0)
				infos = "noinfo";
			else
				infos = errors;
		} else if (errors != null && errors.length() > 0) {
			infos = "multipleinfo";
		}
		return infos;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		errorFrame.setBackgroundColor(color);
		informationFrame.setBackgroundColor(color);
	}

	private static class alertClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			AlertView view = (AlertView) v;
			String t = view.getMessages();
			// Matching is by exact text, so a branch fires only when that resource string is the
			// sole message; for example, setError(R.string.cant_connect) leads to the wireless
			// settings branch.
			if (t.equals(myContext.getString(R.string.cant_get_position))) {

				// The new-task flag is needed because the stored context may not be an Activity.
				myContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			else if (t.equals(myContext.getString(R.string.cant_connect))) {

				myContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			else if(ProfileController.getInstance(myContext).isLogged())
			{
				Intent intent = new Intent(myContext, PrivateYipisActivity.class);
				myContext.startActivity(intent);
			}
		}

	}
}
