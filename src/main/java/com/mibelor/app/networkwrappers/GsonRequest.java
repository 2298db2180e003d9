/*
 * Volley request that sends a JSON body and turns the server's reply envelope into a typed result.
 * The nested Builder formats the URL from staging or default settings, collects body parameters,
 * and Build yields the request. On a reply, parseNetworkResponse parses the envelope, turns a
 * nonzero error number into a WrapperException through throwMessage, and otherwise yields the
 * value alone or paired with the data part. Results and errors reach the listeners together with
 * the request id, and each parsed reply logs an analytics screen view named after the request tag.
 */
package com.mibelor.app.networkwrappers;

import android.content.Context;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.settings.StagingController;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends JsonRequest<T> {
    /**
     * Full envelope type for Gson, such as JsonValue<Boolean, Object>, not just T.
     */
    private Type type;
    private ListenerId<T> listener;
    private ErrorListenerId errorListener;
    private Map<String, String> headers;
    /**
     * Handed to both listeners so a caller can tell requests apart; it is 0 unless setId is
     * called.
     */
    public int id = 0;
    private Context mContext;
    /**
     * Log tag and analytics screen name; the Builder sets it to /api/method.
     */
    private String TAG = "GsonRequest";

    public GsonRequest(int method, String url, Type valueType, String jsonString, ListenerId<T> listener,
            ErrorListenerId errorListener, Context context, String TAG) {

        super(method, url, jsonString, listener, errorListener);
        type = valueType;
        this.listener = listener;
        this.errorListener = errorListener;
        headers = new HashMap<String, String>();
        mContext = context;
        this.TAG = TAG;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // headers is created in the constructor, so this returns that map rather than the
        // superclass defaults.
        return headers != null ? headers : super.getHeaders();
    }

    public int getId() {
        return id;
    }

    public void setId(int n) {
        id = n;
    }

    /**
     * Passes the id with the result so one listener can serve several requests.
     */
    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response, id);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error, id);
        }
    }

    /**
     * Each reply first sends an analytics view for TAG. A reply whose ErrorNumber is 5 becomes an
     * error carrying the token-invalid message. ErrorNumber 0 without Data delivers Value, or null
     * when type equals the Void envelope type. ErrorNumber 0 with Data delivers Pair(Value, Data),
     * so T must be a Pair type for such calls. Encoding and JSON syntax problems become
     * ParseErrors.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json;
        JsonValue<T, Object> ret;
        // Raw type: the result is either the value or a Pair of value and data
        Response mResponse;
        EasyTracker.getInstance(mContext).set(Fields.SCREEN_NAME, TAG);
        EasyTracker.getInstance(mContext).send(MapBuilder
                .createAppView()
                .build());
        
        try {
            // Decodes the body with the charset named in the response headers.
            json = new String(response.data, HttpHeaderParser.parseCharset(
                    response.headers));
            ret = parseJson(json);
            if(ret.d.ErrorNumber != 0)
            {
                mResponse =  Response.error(new ParseError(
                        throwMessage(ret.d.ErrorNumber, "")));
            }
            else if (ret.d.Data == null)
            {
                Type voidType = new TypeToken<JsonValue<Void, Object>>(){}.getType();
                if (type == voidType)
                    mResponse =  Response.success(null, HttpHeaderParser
                            .parseCacheHeaders(response));
                else    
                    mResponse =  Response.success(ret.d.Value, HttpHeaderParser
                            .parseCacheHeaders(response));
            }
            else  
            {
                mResponse =  Response.success(new Pair<T, Object>(ret.d.Value, ret.d.Data), HttpHeaderParser
                        .parseCacheHeaders(response));
            }

            return mResponse;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Builds a Gson that uses GsonDateAdapter for Date fields, logs the raw reply and parses it
     * into the full envelope type.
     */
    private JsonValue<T, Object> parseJson(String json) {
        Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, new GsonDateAdapter())
        .create(); 
        if(json != null)
        {
            Log.i(TAG, json);
        }
        return gson.fromJson(json, type);
    }

    /**
     * With a context, every network failure becomes a VolleyError wrapping a WrapperException.
     * Error number 0 falls into the default branch of throwMessage, so its message is the
     * cant_connect text. Without a context, the original error is returned.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return mContext != null ? new VolleyError(throwMessage(0, 
                mContext.getString(R.string.cant_connect))) : volleyError;
        
    }

    /**
     * Maps a server error number to a WrapperException with a localized message and reports it to
     * analytics as a non-fatal exception. Negative numbers give the generic unexpected-error text,
     * and 2 to 31 and 36 each give their own string resource. Any other number keeps errorMessage
     * as given, which is empty when the call comes from parseNetworkResponse.
     */
    public WrapperException throwMessage(int errorNumber, String errorMessage) {
        String msg = "";
        EasyTracker tracker = EasyTracker.getInstance(mContext);
        if (errorNumber < 0) {
            tracker.send(MapBuilder
                   .createException(
                        String.format("WrapperException( %s )", errorMessage),    // Exception description
                        false)                // Was this a fatal exception (happened on exit)?
                   .build());
            return new WrapperException(errorNumber, mContext.getString(R.string.unexpected_exception));
        }
        switch (errorNumber) {
            case 2:
                msg = mContext.getString(R.string.user_not_exists_exception);
                break;
            case 3:
                msg = mContext.getString(R.string.mail_invalid_exception);
                break;
            case 4:
                msg = mContext.getString(R.string.mail_needed_exception);
                break;
            case 5:
                msg = mContext.getString(R.string.token_invalid_exception);
                break;
            case 6:
                msg = mContext.getString(R.string.social_type_invalid_exception);
                break;
            case 7:
                msg = mContext.getString(R.string.password_invalid_exception);
                break;
            case 8:
                msg = mContext.getString(R.string.permissions_invalid_exception);
                break;
            case 9:
                msg = mContext.getString(R.string.message_long_exception);
                break;
            case 10:
                msg = mContext.getString(R.string.owner_wrong_exception);
                break;
            case 11:
                msg = mContext.getString(R.string.latitude_wrong_exception);
                break;
            case 12:
                msg = mContext.getString(R.string.longitude_wrong_exception);
                break;
            case 13:
                msg = mContext.getString(R.string.broadcast_time_wrong_exception);
                break;
            case 14:
                msg = mContext.getString(R.string.broadcast_Radios_wrong_exception);
                break;
            case 15:
                msg = mContext.getString(R.string.inspiration_set_exception);
                break;
            case 16:
                msg = mContext.getString(R.string.inspiration_unset_exception);
                break;
            case 17:
                msg = mContext.getString(R.string.hastag_set_exception);
                break;
            case 18:
                msg = mContext.getString(R.string.hastag_unset_exception);
                break;
            case 19:
                msg = mContext.getString(R.string.name_exception);
                break;
            case 20:
                msg = mContext.getString(R.string.anonymous_exception);
                break;
            case 21:
                msg = mContext.getString(R.string.name_short_exception);
                break;
            case 22:
                msg = mContext.getString(R.string.name_long_exception);
                break;
            case 23:
                msg = mContext.getString(R.string.name_format_exception);
                break;
            case 24:
                msg = mContext.getString(R.string.password_short_exception);
                break;
            case 25:
                msg = mContext.getString(R.string.email_format_exception);
                break;
            case 26:
                msg = mContext.getString(R.string.key_invalid_exception);
                break;
            case 27:
                msg = mContext.getString(R.string.user_exists_exception);
                break;
            case 28:
                msg = mContext.getString(R.string.mail_invalid_exception);
                break;
            case 29:
                msg = mContext.getString(R.string.user_id_not_exists_exception);
                break;
            case 30:
                msg = mContext.getString(R.string.mail_not_exists_exception);
                break;
            case 31:
                msg = mContext.getString(R.string.user_alredy_exists_exception);
                break;
            case 36:
                msg = mContext.getString(R.string.user_forgiven);
                break;
            default:
                tracker.send(MapBuilder
                       .createException(
                            String.format("WrapperException( %s )", errorMessage),    // Exception description
                            false)                // Was this a fatal exception (happened on exit)?
                       .build());
                return new WrapperException(errorNumber, errorMessage);
        }
        tracker.send(MapBuilder
               .createException(
                    String.format("WrapperException( %s )", msg),    // Exception description
                    false)                // Was this a fatal exception (happened on exit)?
               .build());
        return new WrapperException(errorNumber, msg);
    }

    /**
     * Collects the URL parts and body parameters for one request; it extends BasicWrapper to reuse
     * the default version, the base URL and the apiName and methodName fields.
     */
    public static class Builder<RType> extends BasicWrapper {
        private Context context;
        private Type type;
        private ListenerId<RType> listener;
        private ErrorListenerId errorListener;
        private JsonObject json = null;
        private int method = 0;
        private String URL = "";
        StagingController stgController;

        public Builder(Context context, Type type, ListenerId<RType> listener,
                ErrorListenerId errorListener, int method, String api, String apiMethod) {
            this.context = context;
            this.type = type;
            this.listener = listener;
            this.errorListener = errorListener;
            this.method = method;
            // Staging settings can override the version and the base URL; getVersion and getUrl
            // fall back to the defaults when those settings are empty.
            this.stgController = StagingController.getInstance(context);

            apiName = api;
            methodName = apiMethod;
            // Example: API Generic and method getVariable fill the three slots of the URL format
            // with the version, Generic and getVariable.
            URL =  String.format(getUrl(), getVersion(), apiName, methodName);
        }

        /**
         * A request with no parameters still gets an empty JSON object as its body. Its tag
         * becomes /api/method, for example /Generic/getVariable.
         */
        public GsonRequest<RType> Build() {
            if (json == null)
            {
                json = new JsonObject();
            }

            GsonRequest<RType> request = new GsonRequest<RType>(method, URL,
                    type, json.toString(), listener, errorListener, context, "/"+apiName+"/"+methodName);
            return request;
        }

        /**
         * Creates the body lazily so that addParam and Build share one object; adding the same
         * name twice replaces the earlier value.
         */
        private JsonObject getJson() {
            if (json == null) {
                json = new JsonObject();
            }
            return json;
        }

        public void addParam(String name, boolean value) {
            getJson().addProperty(name, value);
        }

        /**
         * Adds the array as a JSON array element and logs it at debug level.
         */
        public void addParam(String name, String[] value) {
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(value);
            Log.d(this.getClass().getSimpleName(), element.toString());
            getJson().add(name, element);
        }

        public void addParam(String name, int value) {
            getJson().addProperty(name, value);
        }

        public void addParam(String name, String value) {
            getJson().addProperty(name, value);
        }

        public void addParam(String name, long value) {
            getJson().addProperty(name, value);
        }

        public void addParam(String name, double value) {
            getJson().addProperty(name, value);
        }
        
        private String getVersion() {
            String version = stgController.getVersion();
            return (version.isEmpty()) ? super.version : version;
        }
        
        private String getUrl() {
            String url = stgController.getURL();
            return (url.isEmpty()) ? super.baseUrl : url;
        }
    }
}
