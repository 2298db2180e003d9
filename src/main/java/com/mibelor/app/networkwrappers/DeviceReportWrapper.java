/*
 * Builds requests for the DeviceReport API; each call returns a GsonRequest that the caller still
 * has to queue.
 */
package com.mibelor.app.networkwrappers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;

import java.lang.reflect.Type;

public class DeviceReportWrapper extends BasicWrapper
{
    private Context mContext;
    private String source = "utm_source=unknown";

    public DeviceReportWrapper(Context context)
    {
        mContext = context;
        apiName = "DeviceReport";
        if(context != null)
        {
            // Reads the stored referrer into source, or keeps the unknown-source default when none
            // is stored.
            source = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("referrer", "utm_source=unknown");
        }

    }
    /**
     * POSTs the token as deviceToken to SendAndroidNotificationPush; the reply is parsed as
     * JsonValue<Object, Object>.
     */
    public GsonRequest<Object> SendAndroidNotificationPush(String user_token, ListenerId<Object> listener, ErrorListenerId errorListener)
    {
        Type type = new TypeToken<JsonValue<Object, Object>>(){}.getType();
        GsonRequest.Builder<Object> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, Request.Method.POST, apiName, "SendAndroidNotificationPush");
        builder.addParam("deviceToken", user_token);
        return builder.Build();
    }
}
