/*
 * Builds requests for the Generic API; each call returns a GsonRequest that the caller still has
 * to queue.
 */
package com.mibelor.app.networkwrappers;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;

import java.lang.reflect.Type;

public class GenericWrapper extends BasicWrapper
{
    private Context mContext;
    protected static String apiName = "Generic";

    public GenericWrapper(Context context)
    {
        mContext = context;
    }

    /**
     * POSTs name to getVariable and parses the reply's value as a Boolean, which reaches the
     * listener once the caller has queued the request.
     */
    public GsonRequest<Boolean> getVariable(String name,
            ListenerId<Boolean> listener, ErrorListenerId errorListener)
    {
        Type type = new TypeToken<JsonValue<Boolean, Object>>(){}.getType();
        GsonRequest.Builder<Boolean> mBuilder = new GsonRequest.Builder<>(
                mContext, type, listener, errorListener, Request.Method.POST, apiName, "getVariable");
        mBuilder.addParam("name", name);
        return mBuilder.Build();
    }

}
