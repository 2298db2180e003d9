/*
 * Fragment base that sends Volley requests and tracks each one as a BaseFragment work id.
 * addToQueue gets an id from setWorking, stores it on the request and queues it under the class's
 * simple name; the finish and failure callbacks release that id, a failure also shows its message,
 * and onStop cancels every pending request with that tag.
 */
package com.mibelor.app.basecomponents;

import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.OnNetworkIterationListener;
import com.mibelor.app.networkwrappers.GsonRequest;

public class BaseVolleyFragment extends BaseFragment implements OnNetworkIterationListener {

    public ErrorListenerId basicErrorListenerId = new ErrorListenerId() {
        @Override
        public void onErrorResponse(VolleyError error, int connectionId) {
            // An error without a message, such as a timeout, shows the generic error text.
            onConnectionFailed(connectionId, error.getMessage() != null ? error.getMessage() : getString(R.string.unexpected_exception));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests are cancelled by the class's simple name, the same tag addToQueue gives them.
        App.getInstance().cancelPendingRequests(getClass().getSimpleName());
    }

    public void addToQueue(GsonRequest request) {
        if (request != null) {
            // 60000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also waits
            // up to 60 s.
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            int workIndex = onPreStartConnection();
            // The id travels with the request so the callbacks can release the matching work
            // entry.
            request.setId(workIndex);
            App.getInstance().addToRequestQueue(request, getClass().getSimpleName());
        }
    }

    @Override
    public int onPreStartConnection() {
        return setWorking();
    }

    @Override
    public void onConnectionFinished(int withId) {
        unsetWorking(withId);
    }

    @Override
    public void onConnectionFailed(int withId, String errorMessage) {
        unsetWorking(withId);
        setError(errorMessage);
    }
}
