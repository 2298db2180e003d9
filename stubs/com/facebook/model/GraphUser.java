// Stand-in for the Facebook SDK 3 Graph user.
package com.facebook.model;

import java.util.Map;

/**
 * Far fewer getters than the SDK's GraphUser, which also has getName and getFirstName.
 */
public interface GraphUser {
    String getId();

    String getUsername();

    Map<String, Object> asMap();
}
