/*
 * Single-method interface that hands a Yipi to an implementation to load geocoder data for it.
 */
package com.mibelor.app.common.interfaces;

import com.mibelor.app.datatypes.Yipi;

public interface OnYipiGeoinfoDownloadListener {
    public void loadYipiGeocoderFromHTTP(Yipi yipi);
}
