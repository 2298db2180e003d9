/*
 * Builds one GsonRequest for each call of the "Yipi" server API. Each public method turns its
 * arguments into named parameters on a GsonRequest.Builder and captures a Gson Type for the
 * expected JSON reply. It returns the built request to the caller and never runs it itself. Many
 * methods also report a Google Analytics event through EasyTracker while building. The stored
 * Context and the static apiName are the only shared state, and every builder is given both, along
 * with the caller's success and error listeners.
 */
package com.mibelor.app.networkwrappers;

import android.content.Context;
import android.util.Pair;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.reflect.TypeToken;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.Comment;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserWithWrittenYipis;
import com.mibelor.app.datatypes.Yipi;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every method follows the same steps: capture the reply Type, create the builder with the
 * endpoint name as its last argument, add parameters, optionally send analytics events, then call
 * Build. A new endpoint should copy that shape. The endpoint string, the TypeToken payload type
 * and the listener's generic type must agree, and the compiler cannot check this, because the Type
 * is only a runtime object.
 */
public class YipiWrapper extends BasicWrapper {

    /**
     * Passed to every builder as the API name. It is static and not final, so assigning it
     * anywhere changes it for all instances of this class at once.
     */
    protected static String apiName = "Yipi";
    /**
     * The only per-instance state. It is handed to every builder and used to fetch the EasyTracker
     * instance, so the wrapper keeps this Context reachable for as long as the wrapper lives.
     */
    private Context mContext;

    /**
     * Stores the context as given, with no null check; a null context would be passed on to every
     * builder and tracker call.
     */
    public YipiWrapper(Context context) {
        mContext = context;
    }

    public GsonRequest<Yipi> CreateYipi(double latitude, double longitude, String message, String userId,
            String token, String photoBase64, int share, ListenerId<Yipi> listener,
            ErrorListenerId errorListener) {
        // The empty anonymous subclass lets Gson see the full generic type JsonValue<Yipi, Object>
        // at runtime. Yipi.class alone could not carry the type arguments, because of erasure.
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        // The last argument names the endpoint. The other constructor arguments, including the
        // literal 1, are the same in every method of this class, so the endpoint name and the
        // parameters are what tell the calls apart.
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "CreateYipi");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("message", message);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        builder.addParam("share", share);
        // A missing photo is sent as an empty string instead of null, so the photoBase64 parameter
        // is present on every CreateYipi request.
        builder.addParam("photoBase64", photoBase64 != null ? photoBase64 : "");
        // Three events carry the same position at different precisions, and Locale.US keeps the
        // decimal point a dot whatever the device locale. For example, latitude 40.416775 and
        // longitude -3.70379 give the labels "40.416775, -3.703790" for %f (six places), "40.42,
        // -3.70" for .2f and "40.4168, -3.7038" for .4f.
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "Create", String.format(Locale.US, "%f, %f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "Create2", String.format(Locale.US, "%1$.2f, %2$.2f", latitude, longitude), 1L).build());
        // The events are sent before Build and before the caller runs the request. They therefore
        // count attempts, including requests that later fail or are never queued.
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "Create4", String.format(Locale.US, "%1$.4f, %2$.4f", latitude, longitude), 1L).build());

        return builder.Build();
    }

    public GsonRequest<Comment> CreateYipiComment(String yipiId, String positionId,
            String message, String userId, String token, ListenerId<Comment> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Comment, Object>>() {
        }.getType();
        GsonRequest.Builder<Comment> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "CreateYipiComment");
        // This call names its target yipi by yipiId and positionId. The delete-comment and
        // notification calls instead take partitionKey and rowKey.
        builder.addParam("yipiId", yipiId);
        builder.addParam("positionId", positionId);
        builder.addParam("message", message);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // The event label is the yipi id, and the value is 1 as in every event in this class.
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "CommentYipi", yipiId, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Yipi> CreateBroadcastYipi(double latitude, double longitude, String message,
            String userId, String token, Date startTime, Date endTime, int steps,
            String photoBase64, ListenerId<Yipi> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "CreateBroadcastYipi");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("message", message);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Both dates are sent as epoch milliseconds through getTime(); for example, a Date one
        // second after the epoch becomes 1000. A null startTime or endTime throws
        // NullPointerException here, before the request exists. Nothing checks that endTime comes
        // after startTime.
        builder.addParam("startTime", startTime.getTime());
        builder.addParam("endTime", endTime.getTime());
        builder.addParam("steps", steps);
        // As in CreateYipi, a null photo becomes an empty string.
        builder.addParam("photoBase64", photoBase64 != null ? photoBase64 : "");
        // The same three-precision coordinate events as CreateYipi, under this call's own action
        // names.
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "CreateBroadcastYipi", String.format(Locale.US, "%f, %f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "CreateBroadcastYipi2", String.format(Locale.US, "%1$.2f, %2$.2f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "CreateBroadcastYipi4", String.format(Locale.US, "%1$.4f, %2$.4f", latitude, longitude), 1L).build());
        return builder.Build();
    }

    public GsonRequest<Yipi> CreateGlobalYipi(String message, String userId, String token,
            String photoBase64, ListenerId<Yipi> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "CreateGlobalYipi");
        // Takes no coordinates. Its event label is therefore the userId instead of a position
        // string.
        builder.addParam("message", message);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        builder.addParam("photoBase64", photoBase64 != null ? photoBase64 : "");
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "CreateGlobalYipi", userId, 1L).build());

        return builder.Build();
    }

    public GsonRequest<Yipi> CreatePrivateYipi(String message, String userId, String token,
            ListenerId<Yipi> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "CreatePrivateYipi");
        // Sends no photo parameter at all. The other create calls send an empty string when there
        // is no photo.
        builder.addParam("message", message);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "CreatePrivateYipi", userId, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Void> DeleteYipiComment(String partitionKey, String rowKey,
            String userId, String token, ListenerId<Void> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Void, Object>>() {
        }.getType();
        GsonRequest.Builder<Void> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "DeleteYipiComment");
        // The comment is identified by partitionKey and rowKey, passed through unchanged. The
        // event label uses only partitionKey.
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        builder.addParam("partitionKey", partitionKey);
        builder.addParam("rowKey", rowKey);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "DeleteComment", partitionKey, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Void> DeleteYipi(String userId, String token, String PositionId,
            String YipiId, ListenerId<Void> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Void, Object>>() {
        }.getType();
        GsonRequest.Builder<Void> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "DeleteYipi");
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // The Java parameter PositionId goes out under the wire name yipiPartitionKey, and YipiId
        // as yipiId. Callers pass a position id where the request names a partition key.
        builder.addParam("yipiPartitionKey", PositionId);
        builder.addParam("yipiId", YipiId);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "Delete", PositionId, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Void> DeleteBroadcastYipi(String userId, String token, String PositionId,
            String YipiId, ListenerId<Void> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Void, Object>>() {
        }.getType();
        GsonRequest.Builder<Void> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "DeleteBroadcastYipi");
        // The parameters are identical to DeleteYipi; only the endpoint name and the event action
        // differ.
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        builder.addParam("yipiPartitionKey", PositionId);
        builder.addParam("yipiId", YipiId);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "DeleteBroadcastYipi", PositionId, 1L)
                        .build());
        return builder.Build();
    }

    public GsonRequest<Void> DeleteGlobalYipi(String userId, String token, String PositionId,
            String YipiId, ListenerId<Void> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<Void>() {
        }.getType();
        GsonRequest.Builder<Void> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "DeleteGlobalYipi");
        // Uses the same four parameters and wire names as DeleteYipi and DeleteBroadcastYipi.
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        builder.addParam("yipiPartitionKey", PositionId);
        builder.addParam("yipiId", YipiId);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "DeleteGlobalYipi", PositionId, 1L)
                        .build());
        return builder.Build();
    }

    public GsonRequest<Pair<Double, Object>> Check(double latitude, double longitude, String userId,
            String token, ListenerId<Pair<Double, Object>> listener,
            ErrorListenerId errorListener) {
        // The reply payload is read as a Double, while the request is typed Pair<Double, Object>.
        // No analytics event is sent for this call.
        Type type = new TypeToken<JsonValue<Double, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<Double, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "Check");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> Read(double latitude, double longitude,
            String userId, String token,
            ListenerId<Pair<List<Yipi>, Object>> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "Read");
        // Sends only position and credentials, with no analytics event, unlike the
        // nearby-inspiration reads further down.
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("userId", userId);
        builder.addParam("token", token);

        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> ReadMore(double latitude, double longitude,
            String userId, String token, String YipiId,
            ListenerId<Pair<List<Yipi>, Object>> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "ReadMore");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // The only parameter beyond those of Read is yipiId; the capitalised Java parameter YipiId
        // goes out under the lowercase wire name.
        builder.addParam("yipiId", YipiId);

        return builder.Build();
    }

    public GsonRequest<Yipi> GetYipi(String positionId, String yipiId, ListenerId<Yipi> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "GetYipi");
        // The position id is sent under the name partitionKey. No userId or token is sent, unlike
        // GetYipiWithFavourite, which otherwise names the yipi the same way.
        builder.addParam("partitionKey", positionId);
        builder.addParam("yipiId", yipiId);

        return builder.Build();
    }

    public GsonRequest<Yipi> GetYipiWithFavourite(String partitionKey, String yipiId, String userId,
            String token, ListenerId<Yipi> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "GetYipiWithFavourite");
        // Same partitionKey and yipiId as GetYipi, plus the caller's credentials. No analytics
        // event is sent.
        builder.addParam("partitionKey", partitionKey);
        builder.addParam("yipiId", yipiId);
        builder.addParam("userId", userId);
        builder.addParam("token", token);

        return builder.Build();
    }

    public GsonRequest<Pair<List<Comment>, Object>> GetYipiComments(String yipiId,
            String positionId, String yipiCommentId, ListenerId<Pair<List<Comment>, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Comment>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Comment>, Object>> builder = new GsonRequest.Builder<>(
                mContext, type,
                listener,
                errorListener, 1, apiName, "GetYipiComments");
        // Callers pass yipiId first and positionId second, the reverse of the order in which they
        // are added here. Both are Strings, so the compiler cannot catch a swapped pair of
        // arguments.
        builder.addParam("positionId", positionId);
        builder.addParam("yipiId", yipiId);
        builder.addParam("yipiCommentId", yipiCommentId);
        return builder.Build();
    }

    public GsonRequest<Yipi> ReadYipi(String shortUrl, String userId, String token,
            ListenerId<Yipi> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Yipi, Object>>() {
        }.getType();
        GsonRequest.Builder<Yipi> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "ReadYipi");
        // Identifies the yipi by shortUrl alone, instead of a partition key and id, and sends the
        // caller's credentials with it.
        builder.addParam("shortUrl", shortUrl);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        return builder.Build();
    }

    public GsonRequest<Pair<UserWithWrittenYipis, Object>> GetByUser(String requestedUserId,
            String userId,
            String token, ListenerId<Pair<UserWithWrittenYipis, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<UserWithWrittenYipis, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<UserWithWrittenYipis, Object>> builder = new GsonRequest.Builder<>(
                mContext, type,
                listener,
                errorListener, 1, apiName, "GetByUser");
        builder.addParam("requestedUserId", requestedUserId);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // The label is the caller's userId, not requestedUserId. Events therefore group by the
        // requesting user, not by the profile that was asked for.
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "ReadProfile", userId, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Pair<UserWithWrittenYipis, Object>> GetByUserMore(String requestedUserId,
            String userId,
            String token, String yipiID,
            ListenerId<Pair<UserWithWrittenYipis, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<UserWithWrittenYipis, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<UserWithWrittenYipis, Object>> builder = new GsonRequest.Builder<>(
                mContext, type,
                listener,
                errorListener, 1, apiName, "GetByUserMore");
        builder.addParam("requestedUserId", requestedUserId);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // yipiID is the only addition over GetByUser and goes out as yipiId. The event action is
        // ReadProfileMore, so it is counted apart from GetByUser.
        builder.addParam("yipiId", yipiID);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "ReadProfileMore", userId, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetPrivateYipis(String userId, String token,
            String yipiId, ListenerId<Pair<List<Yipi>, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "GetPrivateYipis");
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // yipiId is forwarded as given, with no null check. The event label is the caller's
        // userId.
        builder.addParam("yipiId", yipiId);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "GetPrivateYipis", userId, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetNearInspirationYipis(double latitude,
            double longitude,
            String userId, String token, ListenerId<Pair<List<Yipi>, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "GetNearInspirationYipis");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Same three-precision coordinate labels as CreateYipi; for example, the .2f event turns
        // 40.416775, -3.70379 into "40.42, -3.70".
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetNearInspirationYipis", String.format(Locale.US, "%f, %f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetNearInspirationYipis2", String.format(Locale.US, "%1$.2f, %2$.2f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetNearInspirationYipis4", String.format(Locale.US, "%1$.4f, %2$.4f", latitude, longitude), 1L).build());

        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetRecentInspirationYipis(String userId,
            String token,
            ListenerId<Pair<List<Yipi>, Object>> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "GetRecentInspirationYipis");
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Takes no position, so the only event label available is the userId.
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetRecentInspirationYipis", userId, 1L).build());

        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetMoreNearInspirationYipis(double latitude,
            double longitude, int startRowIndex,
            String userId, String token, ListenerId<Pair<List<Yipi>, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "GetMoreNearInspirationYipis");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        // startRowIndex is sent as an int without checks, so zero or negative values reach the
        // server as they are.
        builder.addParam("startRowIndex", startRowIndex);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Reuses the action names of GetNearInspirationYipis, so in analytics the first request
        // and these further requests are counted together.
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetNearInspirationYipis", String.format(Locale.US, "%f, %f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetNearInspirationYipis2", String.format(Locale.US, "%1$.2f, %2$.2f", latitude, longitude), 1L).build());
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetNearInspirationYipis4", String.format(Locale.US, "%1$.4f, %2$.4f", latitude, longitude), 1L).build());

        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetMoreRecentInspirationYipis(
            String partitionKey, String rowKey,
            String userId, String token, ListenerId<Pair<List<Yipi>, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "GetMoreRecentInspirationYipis");
        // The partitionKey and rowKey pair is forwarded unchanged. The event label is the userId,
        // not either key.
        builder.addParam("partitionKey", partitionKey);
        builder.addParam("rowKey", rowKey);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetMoreRecentInspirationYipis", userId, 1L).build());

        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetFrikiYipis(double latitude, double longitude,
            String userId, String token, ListenerId<Pair<List<Yipi>, Object>> listListener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listListener,
                errorListener, 1, apiName, "GetFrikiYipis");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Although coordinates are sent as parameters, the event label is only the userId.
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "GetFrikiYipis", userId, 1L).build());

        return builder.Build();
    }

    public GsonRequest<Void> ActivateYipiCommentNotifications(String partitionKey, String rowKey,
            String userId, String token, ListenerId<Void> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Void, Object>>() {
        }.getType();
        GsonRequest.Builder<Void> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "ActivateYipiCommentNotifications");
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Same partitionKey and rowKey parameters as DeactivateYipiCommentNotifications; only the
        // endpoint name and the event action differ.
        builder.addParam("partitionKey", partitionKey);
        builder.addParam("rowKey", rowKey);
        EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "ActivateYipiCommentNotifications", partitionKey, 1L).build());
        return builder.Build();
    }

    public GsonRequest<Void> DeactivateYipiCommentNotifications(String partitionKey,
            String rowKey, String userId, String token, ListenerId<Void> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<Void, Object>>() {
        }.getType();
        GsonRequest.Builder<Void> builder = new GsonRequest.Builder<>(mContext, type, listener,
                errorListener, 1, apiName, "DeactivateYipiCommentNotifications");
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Mirrors ActivateYipiCommentNotifications parameter for parameter, with the same
        // partitionKey event label.
        builder.addParam("partitionKey", partitionKey);
        builder.addParam("rowKey", rowKey);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "DeactivateYipiCommentNotifications",
                        partitionKey, 1L).build());
        return builder.Build();
    }

    public GsonRequest<List<User>> GetFavouriteUsers(String yipiId, String positionId,
            ListenerId<List<User>> listener, ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<User>, Object>>() {
        }.getType();
        GsonRequest.Builder<List<User>> builder = new GsonRequest.Builder<>(mContext, type,
                listener,
                errorListener, 1, apiName, "GetFavouriteUsers");
        // Sends only the yipi's ids, with no userId or token. The event label is the yipi id.
        builder.addParam("yipiId", yipiId);
        builder.addParam("positionId", positionId);
        EasyTracker.getInstance(mContext)
                .send(MapBuilder.createEvent("Yipis", "GetFavouriteUsers", yipiId, 1L)
                        .build());
        return builder.Build();
    }

    public GsonRequest<Pair<List<Yipi>, Object>> GetHashtagList(double latitude, double longitude,
            String hashtag, String creationTimeStart, String creationTimeEnd, int startRowIndex, int maximumRows,
            String userId, String token, ListenerId<Pair<List<Yipi>, Object>> listener,
            ErrorListenerId errorListener) {
        Type type = new TypeToken<JsonValue<List<Yipi>, Object>>() {
        }.getType();
        GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<>(mContext,
                type, listener,
                errorListener, 1, apiName, "GetHashtagList");
        builder.addParam("latitude", latitude);
        builder.addParam("longitude", longitude);
        builder.addParam("hashtag", hashtag);
        // creationTimeStart and creationTimeEnd are Strings passed through as given, unlike
        // CreateBroadcastYipi, which converts Dates to milliseconds. Callers are responsible for
        // their format.
        builder.addParam("creationTimeStart", creationTimeStart);
        builder.addParam("creationTimeEnd", creationTimeEnd);
        // startRowIndex and maximumRows are sent as ints without any range check.
        builder.addParam("startRowIndex", startRowIndex);
        builder.addParam("maximumRows", maximumRows);
        builder.addParam("userId", userId);
        builder.addParam("token", token);
        // Only the full-precision %f coordinate event is sent here, not the .2f and .4f variants.
        // Its action string is written GetHastagList, which is the name to search for in reports.
        EasyTracker.getInstance(mContext)
                .send(MapBuilder
                        .createEvent("Yipis", "GetHastagList",
                                String.format(Locale.US, "%f, %f", latitude, longitude), 1L).build());
        return builder.Build();
    }
}
