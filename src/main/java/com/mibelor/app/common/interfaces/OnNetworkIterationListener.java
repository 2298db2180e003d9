/*
 * The int returned by onPreStartConnection comes back as the id on finish or failure.
 */
package com.mibelor.app.common.interfaces;

public interface OnNetworkIterationListener {
    public int onPreStartConnection();

    public void onConnectionFinished(int id);

    public void onConnectionFailed(int id, String errorMessage);
}
