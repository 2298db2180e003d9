/*
 * AsyncTask base that marks a user interface busy for each run. onPreExecute calls setWorking and
 * keeps the returned index, and onPostExecute passes that index back to unsetWorking. If a
 * subclass has set error to non-empty text, onPostExecute then shows it through setError.
 * Subclasses put their work in doInBackgroundWithException.
 */
package com.mibelor.app.common;

import android.os.AsyncTask;

import com.mibelor.app.common.interfaces.AlertableWorkable;

public abstract class YipiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private int index = 0;
	private AlertableWorkable ui = null;
	protected String error = "";
	protected int errorNumber = 0;
	
	public YipiTask(AlertableWorkable ui) {
		this.ui = ui;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (ui != null) index = ui.setWorking();
	}
	
	@Override
	protected Result doInBackground(Params... params) {
		return doInBackgroundWithException(params);
	}
	
	protected abstract Result doInBackgroundWithException(Params... params);
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (ui != null) {
			ui.unsetWorking(index);
			if (!error.isEmpty()) ui.setError(error);
		}
	}
	
}
