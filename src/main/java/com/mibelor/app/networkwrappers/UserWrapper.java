/*
 * Builds Volley POST requests for the "User" API: name, email and password checks; account
 * creation, update and deletion; password reset; blocking and following; favourites;
 * notifications; and nearby or social user lookups. Every public method follows the same steps. A
 * TypeToken records the generic response type, and a GsonRequest.Builder is made from the stored
 * Context, the listeners, that type, the service name and an operation name. Parameters are then
 * added by name, and the built request is returned unsent. The three create methods add a
 * deviceInfo JSON from generateSourceJson, and GetBlockedUsers also sends an analytics event
 * through the same Context.
 */
package com.mibelor.app.networkwrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.android.volley.Request;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yiper;
import com.mibelor.app.datatypes.Yipi;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

/*
 * Wraps all client functionality for the User Web API service.
 */
public class UserWrapper extends BasicWrapper {

	/**
	 * Declaring apiName here hides the inherited field of the same name, so every method in this
	 * class passes "User" as the service name. Unlike LoginServiceWrapper, the constructor does
	 * not assign it.
	 */
	protected String apiName = "User";
	
	/**
	 * Shared by the request builders, generateSourceJson and the analytics tracker. It is stored
	 * as given, and generateSourceJson dereferences it, so the create methods need a non-null
	 * context.
	 */
	private Context mContext;
	
	/**
	 * Constructor.
	 * @param context Context used to build the requests.
	 */
	public UserWrapper (Context context) {
		mContext = context;
	}

	/*
	 * Wrapped API methods.
	 */
	
	public GsonRequest<Boolean> VerifyName(String name, 
			ListenerId<Boolean> listener,
			ErrorListenerId errorListener) {

		// The anonymous TypeToken subclass keeps the Boolean argument at runtime, so Gson reads
		// the response value as a Boolean.
		Type responseType = new TypeToken<JsonValue<Boolean, Object>>() {}.getType();
		GsonRequest.Builder<Boolean> builder = new GsonRequest.Builder<Boolean>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "VerifyName");

		builder.addParam("name", name);
		
		return builder.Build();
	}
	
	public GsonRequest<Boolean> VerifyPasswordFormat (String password, 
			ListenerId<Boolean> listener,
			ErrorListenerId errorListener) {

		Type responseType = new TypeToken<JsonValue<Boolean, Object>>() {}.getType();
		GsonRequest.Builder<Boolean> builder = new GsonRequest.Builder<Boolean>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "VerifyPasswordFormat");

		// The password is the only parameter; the request expects a Boolean back, like VerifyName
		// and VerifyEmail.
		builder.addParam("password", password);
		
		return builder.Build();
	}
	
	public GsonRequest<Boolean> VerifyEmail(String email, 
			ListenerId<Boolean> listener,
			ErrorListenerId errorListener) {

		Type responseType = new TypeToken<JsonValue<Boolean, Object>>() {}.getType();
		GsonRequest.Builder<Boolean> builder = new GsonRequest.Builder<Boolean>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "VerifyEmail");

		builder.addParam("email", email);
		
		return builder.Build();
	}
	
	public GsonRequest<User> GetUserWithId(String userId,
			ListenerId<User> listener,
			ErrorListenerId errorListener) {
		Type responseType = new TypeToken<JsonValue<User, Object>>() {}.getType();
		GsonRequest.Builder<User> builder = new GsonRequest.Builder<User>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetUserWithId");

		// Sends only the id of the user to fetch, with no token; GetUser below also sends the
		// caller's userId and token.
		builder.addParam("userId", userId);
		
		return builder.Build();
	}
	
	public GsonRequest<UserSessionInfo> Create(String name, String password, String email,String deviceInfo, String anonymousUserId,
			ListenerId<UserSessionInfo> listener,
			ErrorListenerId errorListener
			) {

		Type responseType = new TypeToken<JsonValue<UserSessionInfo, Object>>() {}.getType();
		GsonRequest.Builder<UserSessionInfo> builder = new GsonRequest.Builder<UserSessionInfo>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "Create");

		builder.addParam("name", name);
		builder.addParam("password", password);
		builder.addParam("email", email);
		// The device JSON is generated when the request is built. It reflects the preferences,
		// Wi-Fi state and locale at this moment, not at send time, and the deviceInfo argument is
		// not consulted.
		builder.addParam("deviceInfo", this.generateSourceJson());
		builder.addParam("anonymousUserId", anonymousUserId);

		return builder.Build();
	}
	
	public GsonRequest<UserSessionInfo> CreateFromSocial(int socialType, String name, String token,String data,String email, String userId,String deviceInfo, String anonymousUserId,
			ListenerId<UserSessionInfo> listener,
			ErrorListenerId errorListener
			) {

		Type responseType = new TypeToken<JsonValue<UserSessionInfo, Object>>() {}.getType();
		GsonRequest.Builder<UserSessionInfo> builder = new GsonRequest.Builder<UserSessionInfo>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "CreateFromSocial");

		// Sends the same social fields as LoginFromSocial in LoginServiceWrapper, but adds them in
		// a different order.
		builder.addParam("socialType", socialType);
		builder.addParam("name", name);
		builder.addParam("token", token);
		builder.addParam("data", data);
		builder.addParam("email", email);
		builder.addParam("userId", userId);
		builder.addParam("deviceInfo", this.generateSourceJson());
		builder.addParam("anonymousUserId", anonymousUserId); 

		return builder.Build();
	}
	
	
	public GsonRequest<UserSessionInfo> CreateAnonymous(String deviceInfo, 
			ListenerId<UserSessionInfo> listener, 
			ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<UserSessionInfo, Object>>() {}.getType();
		GsonRequest.Builder<UserSessionInfo> builder = new GsonRequest.Builder<UserSessionInfo>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "CreateAnonymous");
		

		// The generated device JSON is the only parameter, so an anonymous account is described by
		// the device alone.
		builder.addParam("deviceInfo", this.generateSourceJson());
		
		return builder.Build();
	}
	
	// Builds the device description JSON sent as "deviceInfo".
	private String generateSourceJson(){
		JsonObject jObject = new JsonObject();
		
        jObject.addProperty("SO","Android");
        jObject.addProperty("ADID","");
        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(mContext);	        
        // Empty string when no "regId" has been saved yet.
        String devToken = sp.getString("regId", "");
        jObject.addProperty("DeviceToken", devToken);
        // The Wi-Fi service is looked up through mContext on every call, and its MAC address is
        // added as returned.
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);	        
        WifiInfo wifiInf = wifiMan.getConnectionInfo();	        
        String macAddress = wifiInf.getMacAddress();	        
        jObject.addProperty("MAC",macAddress);	  
        String langCode =  Locale.getDefault().getLanguage();
        langCode = langCode.toUpperCase();
        // Keeps "EN" or "ES" and maps any other language to "EN": "de" becomes "DE" and then "EN".
        if (!("EN".equalsIgnoreCase(langCode) || "ES".equalsIgnoreCase(langCode))){
        	langCode = "EN"; 
        }
        jObject.addProperty("Language", langCode);
        // Gson keeps insertion order, so the string reads
        // {"SO":"Android","ADID":"","DeviceToken":...,"MAC":...,"Language":...}.
        return jObject.toString();
	}

	public GsonRequest<Object> Update(String userId, String token, String newName, String newPassword,
			String email, String url, String description,
			String photoBase64, ListenerId<Object> listener,
			ErrorListenerId errorListener) { 
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "Update");
		
		// All eight fields are passed to addParam exactly as given, including the photo as a
		// Base64 string; this method does no validation or trimming.
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("newName", newName);
		builder.addParam("newPassword", newPassword);
		builder.addParam("email", email);
		builder.addParam("url", url);
		builder.addParam("description", description);
		builder.addParam("photoBase64", photoBase64);
		
		return builder.Build();
	}

	public GsonRequest<Object> SendResetPasswordKey(String email, ListenerId<Object> listener,
			ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "SendResetPasswordKey"); 
				
		// Only the email is sent; ResetPassword below takes the userId, a key and the new
		// password.
		builder.addParam("email", email);
		
		return builder.Build();
	}
	
	public GsonRequest<Object> ResetPassword(String userId, String key, String password,
			ListenerId<Object> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "ResetPassword"); 
				
		// Parameters are added in a different order from the signature: key is the second argument
		// but is added last.
		builder.addParam("userId", userId);
		builder.addParam("password", password);
		builder.addParam("key", key);
		
		return builder.Build();
	}

	public GsonRequest<Object> Delete(String userId, String token,
			ListenerId<Object> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "Delete"); 
				
		// Sends only the credentials; the response value is untyped.
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		
		return builder.Build();
	}

	public GsonRequest<Object> Block(String userId, String token,	String userToBlockId,
			ListenerId<Object> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "Block");
		
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		// Block and Unblock send the same three parameters and differ only in the target field
		// name and the operation name.
		builder.addParam("userToBlockId", userToBlockId);
		
		return builder.Build();
	}

	public GsonRequest<Object> Unblock(String userId, String token, String userToUnblockId,
			ListenerId<Object> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "Unblock");
		
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("userToUnblockId", userToUnblockId);
		
		return builder.Build();
	}

	public GsonRequest<List<User>> GetBlockedUsers(String userId, String token,
			ListenerId<List<User>> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<List<User>, Object>>() {}.getType();
		GsonRequest.Builder<List<User>> builder = new GsonRequest.Builder<List<User>>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetBlockedUsers");
		
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		
		// The analytics event goes out while the request is being built, before Build. Each call
		// records one "BlockedUsers"/"Read" event with value 1, even if the returned request is
		// never queued or later fails.
		EasyTracker easyTracker = EasyTracker.getInstance(mContext);
		easyTracker.send(MapBuilder
			    .createEvent("BlockedUsers",     // Event category (required)
			                 "Read",  // Event action (required)
			                 "GetBlockedUsers",   // Event label
			                  1L)            // Event value
			    .build()
			);
		
		return builder.Build();
	}
	
	public GsonRequest<Pair<List<Yiper>, Object>> GetNearYipers(double latitude, double longitude, String userId, String token,
			ListenerId<Pair<List<Yiper>, Object>> listener,
			ErrorListenerId errorListener
			) {

		// Gson is given JsonValue<List<Yiper>, Object> to parse, while the builder and listener
		// are typed for a Pair of that list and an Object.
		Type responseType = new TypeToken<JsonValue<List<Yiper>, Object>>() {}.getType();
		GsonRequest.Builder<Pair<List<Yiper>, Object>> builder = new GsonRequest.Builder<Pair<List<Yiper>, Object>>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetYipers");

		builder.addParam("latitude", latitude);
		builder.addParam("longitude", longitude);
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		
		return builder.Build();
	}
	public GsonRequest<Pair<List<Yiper>, Object>> GetMoreNearYipers(double latitude, double longitude, int startRowIndex, String userId, String token,
			ListenerId<Pair<List<Yiper>, Object>> listener,
			ErrorListenerId errorListener
			) {

		Type responseType = new TypeToken<JsonValue<List<Yiper>, Object>>() {}.getType();
		GsonRequest.Builder<Pair<List<Yiper>, Object>> builder = new GsonRequest.Builder<Pair<List<Yiper>, Object>>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetMoreYipers");

		builder.addParam("latitude", latitude);
		builder.addParam("longitude", longitude);
		// Differs from GetNearYipers only by this startRowIndex parameter and the "GetMoreYipers"
		// operation; the same Pair-typed listener is used.
		builder.addParam("startRowIndex", startRowIndex);
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		return builder.Build();
	}

	public GsonRequest<Object> CheckFavouriteYipi(String userId, String token,
			String positionId, String yipiId,
			ListenerId<Object> listener,
			ErrorListenerId errorListener) {

		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "CheckFavouriteYipi");
		
		// CheckFavouriteYipi and UncheckFavouriteYipi send identical parameters; only the
		// operation name tells the server which action to take.
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("positionId", positionId);
		builder.addParam("yipiId", yipiId);
		
		return builder.Build();
	}

	public GsonRequest<Object> UncheckFavouriteYipi(String userId, String token, String positionId,
			String yipiId, ListenerId<Object> listener,
			ErrorListenerId errorListener) {

		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "UncheckFavouriteYipi");

		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("positionId", positionId);
		builder.addParam("yipiId", yipiId);
		
		return builder.Build();
	}
		
	public GsonRequest<Pair<List<Yipi>, Object>> GetFavouriteYipis(
			String userId, String userLoggedId, String token, double longitude, double latitude,
			int skip, ListenerId<Pair<List<Yipi>, Object>> listener,
			ErrorListenerId errorListener) {

		Type responseType = new TypeToken<JsonValue<List<Yipi>, Object>>() {}.getType();
		GsonRequest.Builder<Pair<List<Yipi>, Object>> builder = new GsonRequest.Builder<Pair<List<Yipi>, Object>>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetFavouriteYipis");

		// Sends both the viewed userId and userLoggedId. The coordinates go out as doubles and
		// skip as an int, each passed through unchanged.
		builder.addParam("userId", userId);
		builder.addParam("userLoggedId", userLoggedId);
		builder.addParam("token", token);
		builder.addParam("longitude", longitude);
		builder.addParam("latitude", latitude);
		builder.addParam("skip", skip);
		
		return builder.Build();
	}

	public GsonRequest<Integer> GetNotifications(String userId, String token,
			String deviceToken,
			ListenerId<Integer> listener,
			ErrorListenerId errorListener) {

		// The TypeToken asks Gson for an Integer value.
		Type responseType = new TypeToken<JsonValue<Integer, Object>>() {}.getType();
		GsonRequest.Builder<Integer> builder = new GsonRequest.Builder<Integer>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetNotifications");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("deviceToken", deviceToken);
		// The platform is fixed to "Android"; the caller supplies the device token.
		builder.addParam("platform", "Android");
		
		return builder.Build();
	}

	public GsonRequest<Void> SetNotifications(String userId, String token, String deviceToken,
			int flags, ListenerId<Void> listener,
			ErrorListenerId errorListener) {

		// The Void type argument means the listener is typed to carry no value.
		Type responseType = new TypeToken<JsonValue<Void, Object>>() {}.getType();
		GsonRequest.Builder<Void> builder = new GsonRequest.Builder<Void>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "SetNotifications");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("deviceToken", deviceToken);
		builder.addParam("flags", flags);
		builder.addParam("platform", "Android");
		
		return builder.Build();
	}
	
	public GsonRequest<List<User>> GetFollowers (String userId, 
			ListenerId<List<User>> listenerId,
			ErrorListenerId errorListener)
	{
		// GetFollowers and GetFollowings send only userId, with no token.
		Type responseType = new TypeToken<JsonValue<List<User>, Object>>() {}.getType();
		GsonRequest.Builder<List<User>> builder = new GsonRequest.Builder<List<User>>(mContext, responseType, listenerId, 
				errorListener, Request.Method.POST, apiName, "GetFollowers");
		
		builder.addParam("userId", userId);
		
		return builder.Build();
	}
	
	public GsonRequest<List<User>> GetFollowings (String userId, 
			ListenerId<List<User>> listenerId,
			ErrorListenerId errorListener)
	{
		Type responseType = new TypeToken<JsonValue<List<User>, Object>>() {}.getType();
		GsonRequest.Builder<List<User>> builder = new GsonRequest.Builder<List<User>>(mContext, responseType, listenerId, 
				errorListener, Request.Method.POST, apiName, "GetFollowings");
		
		builder.addParam("userId", userId);
		
		return builder.Build();
	}
	
	public GsonRequest<Object> Follow (String userId, 
			String token,
			String[] friendId, 
			ListenerId<Object> listenerId,
			ErrorListenerId errorListener)
	{
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listenerId, 
				errorListener, Request.Method.POST, apiName, "Follow");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		// Follow passes an array of ids to addParam, while Unfollow below sends a single String
		// id.
		builder.addParam("friendId", friendId);
		
		return builder.Build();
	}
	
	public GsonRequest<Object> Unfollow (String userId, 
			String token,
			String friendId, 
			ListenerId<Object> listenerId,
			ErrorListenerId errorListener)
	{
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listenerId, 
				errorListener, Request.Method.POST, apiName, "Unfollow");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("friendId", friendId);
		
		return builder.Build();
	}
	
	public GsonRequest<User> GetUser(String userId, String token, String userToGetId, ListenerId<User> listenerId, ErrorListenerId basicErrorListenerId)
	{
		Type responseType = new TypeToken<JsonValue<User, Object>>() {}.getType();
		GsonRequest.Builder<User> builder = new GsonRequest.Builder<User>(mContext, responseType, listenerId, 
				basicErrorListenerId, Request.Method.POST, apiName, "GetUser");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		// Sends both the caller's credentials and the id of the user to fetch.
		builder.addParam("userToGetId", userToGetId);
		
		return builder.Build();
	}
	
	public GsonRequest<List<User>[]> GetAllSocialFriends(String userId, String token, ListenerId<List<User>[]> listener,
			ErrorListenerId errorListener) {

		// The response value is an array of User lists, and the TypeToken keeps both the array and
		// the element type for Gson.
		Type responseType = new TypeToken<JsonValue<List<User>[], Object>>() {}.getType();
		GsonRequest.Builder<List<User>[]> builder = new GsonRequest.Builder<List<User>[]>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetAllSocialFriends");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
			
		return builder.Build();
	}
}
