/*
 * Adapts Volley's one-argument error callback to a two-argument one, always passing 0 as the
 * request id.
 */
package com.mibelor.app.common.interfaces;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ErrorListenerId implements Response.ErrorListener {

	@Override
	public void onErrorResponse(VolleyError error) {
		onErrorResponse(error, 0);
	}

	public abstract void onErrorResponse(VolleyError error, int requestId);

}
