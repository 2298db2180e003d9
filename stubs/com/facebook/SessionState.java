// Stand-in for the Facebook SDK 3 (a sign-in service): the state of a session.
package com.facebook;

public enum SessionState {
    /**
     * Only two states here; the SDK also has others, such as OPENING and CLOSED_LOGIN_FAILED.
     */
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
