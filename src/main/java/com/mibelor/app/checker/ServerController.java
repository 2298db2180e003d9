package com.mibelor.app.checker;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The Class ServerController used to obtain data from the server.
 */
public class ServerController {

	private static ServerController serverController;
	private Context context;

	private ServerController(Context context) {
		this.context = context;
		EasyTracker.getInstance(context);

		retrieveFromServer();
	}

	/**
	 * Gets the single instance of ServerController.
	 *
	 * @param context the context
	 * @return single instance of ServerController
	 */
	public static ServerController getInstance(Context context) {
		// Only the first caller's context is kept. Later calls return the same instance and ignore
		// their context argument.
		if (serverController == null) {
			serverController = new ServerController(context);
		}

		return serverController;
	}

	/**
	 * Retrieve data from server.
	 */
	public void retrieveFromServer() {
	}

}
