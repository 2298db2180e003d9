/*
 * Controller base that queues Volley requests and reports their progress to whatever
 * AlertableWorkable is attached. onResume attaches a screen, and onStop cancels the requests
 * tagged with the class's simple name and detaches it. With no screen attached, requests get id 0
 * and the callbacks change nothing.
 */
package com.mibelor.app.basecomponents;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.OnNetworkIterationListener;
import com.mibelor.app.networkwrappers.GsonRequest;

public class BasicController implements OnNetworkIterationListener {

    /**
     * The context is static, so every controller instance shares it, and each constructor call or
     * setContext replaces it for all of them.
     */
    protected static Context mContext;
    protected AlertableWorkable ui;

    public ErrorListenerId basicErrorListenerId = new ErrorListenerId() {
        @Override
        public void onErrorResponse(VolleyError error, int connectionId) {
            // An error without a message, such as a timeout, shows the generic error text.
            onConnectionFailed(connectionId, error.getMessage() != null ? error.getMessage() : getString(R.string.unexpected_exception));
        }
    };

    protected BasicController(Context context) {
        mContext = context;
    }

    public AlertableWorkable getUi() {
        return ui;
    }

    public void setUi(AlertableWorkable ui) {
        this.ui = ui;
    }

    public void onResume(AlertableWorkable ui) {
        setUi(ui);
    }

    public void onStop() {
        App.getInstance().cancelPendingRequests(getClass().getSimpleName());
        ui = null;
    }

    public void addToQueue(GsonRequest request) {
        if (request != null) {
            // 60000 ms timeout with one retry at the same timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            int workIndex = onPreStartConnection();
            request.setId(workIndex);
            App.getInstance().addToRequestQueue(request, getClass().getSimpleName());
        }
    }

    @Override
    public int onPreStartConnection() {
        // Stays 0 when no screen is attached, so the request carries id 0.
        int result = 0;
        if (ui != null) {
            result = ui.setWorking();
        }
        return result;
    }

    @Override
    public void onConnectionFinished(int withId) {
        if (ui != null) {
            ui.unsetWorking(withId);
        }
    }

    @Override
    public void onConnectionFailed(int withId, String errorMessage) {
        if (ui != null) {
            // The work id is released before the error is shown, so the screen stops its spinner
            // even when the message is empty.
            ui.unsetWorking(withId);
            ui.setError(errorMessage);
        }
    }

    public String getString(int resourceId) {
        // Returns an empty string when no context has been set.
        return mContext != null ? mContext.getString(resourceId) : "";
    }

    public String getString(int resourceId, Object... formatArgs) {
        return mContext != null ? mContext.getString(resourceId, formatArgs) : "";
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
