/*
 * Implemented by anything whose content can be reloaded through one no-argument call.
 */
package com.mibelor.app.common.interfaces;

public interface Refreshable {
    public void refresh();
}
