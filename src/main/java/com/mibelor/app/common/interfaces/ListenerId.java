/*
 * Adapts Volley's success callback to one that also takes a request id; the one-argument
 * onResponse always forwards 0.
 */
package com.mibelor.app.common.interfaces;

import com.android.volley.Response;

public abstract class ListenerId<T> implements Response.Listener<T> {
	private AlertableWorkable ui;

	public ListenerId() {
	}

	public ListenerId(AlertableWorkable ui) {
		this.ui = ui;
	}

	@Override
	public void onResponse(T response) {
		onResponse(response, 0);
	}

	public abstract void onResponse(T response, int requestId);
}
