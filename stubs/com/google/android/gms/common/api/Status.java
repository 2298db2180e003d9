// Stand-in for Google Play services' Status.
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Codes other than zero fail here; Play services' Status also treats negative codes as
        // success.
        return statusCode == 0;
    }
}
