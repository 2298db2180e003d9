// Stand-in for the Facebook SDK 3 Graph request: /me answers the account of the session.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public RequestAsyncTask executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> user = session.getUser();
                callback.onCompleted(new GraphUser() {
                    @Override
                    public String getId() {
                        return (String) user.get("id");
                    }

                    @Override
                    public String getUsername() {
                        return (String) user.get("username");
                    }

                    @Override
                    public Map<String, Object> asMap() {
                        return user;
                    }
                }, new Response());
            }
        });
        // The returned task is an empty object, unlike the SDK, where it is the AsyncTask that
        // runs the request.
        return new RequestAsyncTask();
    }
}
