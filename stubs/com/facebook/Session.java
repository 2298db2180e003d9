// Stand-in for the Facebook SDK 3 session (a sign-in service, not rebuilt). No session opens by itself: only
// a test's own call to setAccount gives the account that a LoginButton click then opens.
package com.facebook;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private int requestCode;

        /**
         * The fragment is ignored here, and the request code set below is never read.
         */
        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private static Map<String, Object> account;

    private final Map<String, Object> user;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();

    private Session(Map<String, Object> user) {
        this.user = user;
        this.accessToken = (String) user.get("token");
    }

    /** Sets (or with a null id clears) the Facebook account that the next login opens. */
    public static synchronized void setAccount(String id, String userName, String email, String token) {
        if (id == null) {
            account = null;
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("username", userName);
        map.put("email", email);
        map.put("token", token);
        account = Collections.unmodifiableMap(map);
    }

    static synchronized void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    static synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens a session for the account, if one is set, and tells every registered callback. */
    public static void open() {
        List<StatusCallback> targets;
        Session session;
        synchronized (Session.class) {
            if (account == null) {
                return;
            }
            session = new Session(account);
            targets = new ArrayList<StatusCallback>(callbacks);
        }
        for (StatusCallback callback : targets) {
            callback.call(session, SessionState.OPENED, null);
        }
    }

    Map<String, Object> getUser() {
        return user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        // Only the token is dropped here: no CLOSED state reaches the callbacks, unlike the SDK,
        // which closes the session and notifies them.
        accessToken = null;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // The permissions are granted at once with no dialog, unlike the SDK, which asks the user
        // first.
        permissions.addAll(request.permissions);
    }
}
