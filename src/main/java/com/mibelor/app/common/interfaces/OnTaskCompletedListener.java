/*
 * Callback for a finished task, handing back its result as an untyped Object.
 */
package com.mibelor.app.common.interfaces;

public interface OnTaskCompletedListener {

    public void onTaskCompleted(Object data);
}
