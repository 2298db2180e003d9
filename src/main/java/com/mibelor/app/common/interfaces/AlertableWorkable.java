/*
 * Contract for a screen that shows a busy state plus information and error text. setWorking hands
 * out an int id that unsetWorking takes back, and unsetAllWorkings clears them all at once.
 */
package com.mibelor.app.common.interfaces;

import android.view.View;

public interface AlertableWorkable {
    public void unsetAllWorkings();

    public int setWorking();

    public void unsetWorking(int id);

    public boolean isWorking();

    public void close();

    public void setInformation(String information);

    public void setInformation(int textid);

    public void setError(String error);

    public void setError(int textid);

    public String getInformation();

    public String getError();

    public View findViewById(int id);
}
