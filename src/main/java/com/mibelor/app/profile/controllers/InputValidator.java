/*
 * The format checks are synchronous. The availability checks read the field's current text,
 * register the caller as UI, and queue a server request through BasicController. When the answer
 * arrives, the connection is marked finished. If the value is taken and the field still holds the
 * same text, the field shows the error. A failed request only ends the connection.
 */
package com.mibelor.app.profile.controllers;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.networkwrappers.UserWrapper;

import java.util.regex.Pattern;

/**
 * Checks the account forms. Each check*Format returns null for a valid value and otherwise the
 * message to show. The availability checks ask the server and set the message on the field
 * themselves.
 */
public class InputValidator extends BasicController {

	public static final int NAME_MIN_LENGTH = 3;
	public static final int NAME_MAX_LENGTH = 20;
	public static final int PASSWORD_MIN_LENGTH = 6;
	public static final int DESCRIPTION_MAX_LENGTH = 256;
	/**
	 * Letters, digits, dot, underscore and hyphen; the hyphen is last in the class, so it is
	 * literal. matches() needs the whole string to match, so a space anywhere fails.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");

	private final UserWrapper userWrapper;

	public InputValidator(Context context) {
		super(context);
		userWrapper = new UserWrapper(context);
	}

	/**
	 * The minimum counts the trimmed name, but the maximum and the pattern use the raw string. "
	 * ab  " fails the minimum (2 characters after trimming). " abc" passes both lengths but fails
	 * the pattern because of the space.
	 */
	public String checkUserNameFromat(String name) {
		if (name == null || name.trim().length() < NAME_MIN_LENGTH)
			return getString(R.string.name_min_length);
		if (name.length() > NAME_MAX_LENGTH)
			return getString(R.string.name_max_length);
		if (!NAME.matcher(name).matches())
			return getString(R.string.name_format);
		return null;
	}

	/**
	 * Only the length is checked, and null counts as too short.
	 */
	public String checkPasswordFormat(String password) {
		if (password == null || password.length() < PASSWORD_MIN_LENGTH)
			return getString(R.string.password_min_length);
		return null;
	}

	/**
	 * The address is trimmed before matching, so surrounding spaces pass.
	 */
	public String checkEmailFromat(String email) {
		if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
			return getString(R.string.email_format);
		return null;
	}

	/**
	 * Null and empty are valid; only text longer than 256 characters fails.
	 */
	public String checkDescriptionFormat(String description) {
		if (description != null && description.length() > DESCRIPTION_MAX_LENGTH)
			return getString(R.string.decription_max_length);
		return null;
	}

	/**
	 * Null and empty both fail; the value is trimmed before matching.
	 */
	public String checkUrlFormat(String url) {
		if (url == null || !Patterns.WEB_URL.matcher(url.trim()).matches())
			return getString(R.string.url_format);
		return null;
	}

	public void checkUserNameAvailability(final EditText field, AlertableWorkable ui) {
		// Captured now; the listener compares it with the field's text when the answer arrives.
		final String name = field.getText().toString();
		// Replaces the UI kept by BasicController on every call.
		setUi(ui);
		addToQueue(userWrapper.VerifyName(name, new AvailabilityListener(field, name, R.string.user_name_not_avaliable),
				availabilityErrorListener));
	}

	public void checkEmailAvailability(final EditText field, AlertableWorkable ui) {
		final String email = field.getText().toString();
		setUi(ui);
		addToQueue(userWrapper.VerifyEmail(email, new AvailabilityListener(field, email, R.string.email_not_avaliable),
				availabilityErrorListener));
	}

	/**
	 * A failed check leaves the field as it is: the server checks again when the form is sent.
	 */
	private final ErrorListenerId availabilityErrorListener = new ErrorListenerId() {
		@Override
		public void onErrorResponse(VolleyError error, int connectionId) {
			onConnectionFinished(connectionId);
		}
	};

	private class AvailabilityListener extends ListenerId<Boolean> {
		private final EditText field;
		private final String checked;
		/**
		 * String resource id of the message shown when the value is taken.
		 */
		private final int message;

		AvailabilityListener(EditText field, String checked, int message) {
			this.field = field;
			this.checked = checked;
			this.message = message;
		}

		@Override
		public void onResponse(Boolean available, int connectionId) {
			// Ends the connection on every answer. Only an explicit false shows the error; null or
			// true leaves the field alone.
			onConnectionFinished(connectionId);
			// An answer for text that has changed since is stale.
			if (Boolean.FALSE.equals(available) && checked.equals(field.getText().toString()))
				field.setError(getString(message));
		}
	}
}
