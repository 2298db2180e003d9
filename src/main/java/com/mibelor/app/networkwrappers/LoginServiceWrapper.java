/*
 * Builds Volley POST requests for the "LoginService" API. Each public method captures its generic
 * response type with a TypeToken and passes it, with the listeners, the HTTP method, the service
 * name and an operation name, to a GsonRequest.Builder. It then adds named parameters and returns
 * the built request without sending it. Login, LoginFromSocial and SetDeviceInfo also attach a
 * device description from generateSourceJson, which reads the default shared preferences and the
 * Wi-Fi service through the stored Context, so those three calls need a non-null context.
 */
package com.mibelor.app.networkwrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserLogin;
import com.mibelor.app.datatypes.UserSessionInfo;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

/*
 * Wraps all client functionality for the LoginService Web API service.
 */
public class LoginServiceWrapper extends BasicWrapper {

	/**
	 * Referral string loaded in the constructor from the "referrer" preference; it stays
	 * "utm_source=unknown" when the context is null or the preference was never saved.
	 */
	private String source = "utm_source=unknown";
	
	/**
	 * Stored as given and handed to every builder; generateSourceJson dereferences it, so a null
	 * here only gets past the constructor.
	 */
	private Context mContext;
	
	/**
	 * Constructor.
	 * @param context Context used to build the requests.
	 */
	public LoginServiceWrapper (Context context) {
		mContext = context;
		// Assigns the apiName inherited from BasicWrapper, which every method below passes to its
		// builder as the service name.
		apiName = "LoginService";
		// The null check guards only this preference read; nothing else in the constructor touches
		// the context.
		if (context != null){
			SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context);	        
	        this.source = sp.getString("referrer", "utm_source=unknown");	        
		}
	}

	// Builds the device description JSON sent as "deviceInfo".
	private String generateSourceJson(){
		JsonObject jObject = new JsonObject();
		
        jObject.addProperty("SO","Android");
        jObject.addProperty("ADID","");
        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(mContext);	        
        // Saved "regId" value, or an empty string when none has been stored.
        String devToken = sp.getString("regId", "");
        jObject.addProperty("DeviceToken", devToken);
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);	        
        WifiInfo wifiInf = wifiMan.getConnectionInfo();	        
        String macAddress = wifiInf.getMacAddress();	        
        jObject.addProperty("MAC",macAddress);	        
        String langCode =  Locale.getDefault().getLanguage();
        langCode = langCode.toUpperCase();
        
        // Only English and Spanish pass through. Any other language falls back to "EN": a default
        // locale of "fr" becomes "FR" and then "EN", while "es" becomes "ES" and is kept.
        if (!("EN".equalsIgnoreCase(langCode) || "ES".equalsIgnoreCase(langCode))){
        	langCode = "EN"; 
        }
        jObject.addProperty("Language", langCode);
        
        
        // Returned as one JSON string, for example
        // {"SO":"Android","ADID":"","DeviceToken":...,"MAC":...,"Language":"ES"}, so the server
        // receives a single parameter.
        return jObject.toString();
	}
	
	/*
	 * Wrapped API methods.
	 */
	public GsonRequest<UserSessionInfo> Login(String userId, String token,String data, int socialType,String deviceInfo ,String anonymousUserId ,
			ListenerId<UserSessionInfo> listener,
			ErrorListenerId errorListener
			) {

		// The anonymous TypeToken subclass keeps the full generic type at runtime, which erasure
		// would otherwise lose, so Gson knows to build a UserSessionInfo inside the wrapper.
		Type responseType = new TypeToken<JsonValue<UserSessionInfo, Object>>() {}.getType();
		GsonRequest.Builder<UserSessionInfo> builder = new GsonRequest.Builder<UserSessionInfo>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "Login");

		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("data", data);
		builder.addParam("socialType", socialType);
		// The value sent is generated here from the current device state when the request is
		// built, not taken from the caller.
		builder.addParam("deviceInfo", this.generateSourceJson());
		builder.addParam("anonymousUserId", anonymousUserId);
		
		return builder.Build();
	}
	
	public GsonRequest<UserSessionInfo> LoginFromSocial(int socialType, String name,String token,String data ,String email, String userId,String deviceInfo ,String anonymousUserId ,
			ListenerId<UserSessionInfo> listener,
			ErrorListenerId errorListener
			) {

		Type responseType = new TypeToken<JsonValue<UserSessionInfo, Object>>() {}.getType();
		GsonRequest.Builder<UserSessionInfo> builder = new GsonRequest.Builder<UserSessionInfo>(mContext, responseType, listener,
				errorListener, Request.Method.POST, apiName, "LoginFromSocial");

		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("data", data);
		builder.addParam("socialType", socialType);
		builder.addParam("name", name);
		builder.addParam("email", email);
		// Same device JSON as Login, built fresh for this request.
		builder.addParam("deviceInfo", this.generateSourceJson());
		builder.addParam("anonymousUserId", anonymousUserId);
		
		return builder.Build();
	}
	

	public GsonRequest<UserSessionInfo> Logout(String userId, String token,
			ListenerId<UserSessionInfo> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<UserSessionInfo, Object>>() {}.getType();
		GsonRequest.Builder<UserSessionInfo> builder = new GsonRequest.Builder<UserSessionInfo>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "Logout");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		
		return builder.Build();
	}
	
	public GsonRequest<Object> AddLogin(int socialType, String userId, String userSocialId, String token, String externalToken, String data, String userName, 
			ListenerId<Object> listener,
			ErrorListenerId errorListener) {
		
		// The response value is typed as plain Object, so no model class is bound and the listener
		// gets whatever Gson makes of the untyped value.
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "AddLogin");
		
		builder.addParam("socialType", socialType);
		builder.addParam("userId", userId);
		builder.addParam("userSocialId", userSocialId);
		builder.addParam("token", token);
		builder.addParam("externalToken", externalToken);
		builder.addParam("data", data);
		builder.addParam("userName", userName);
		
		return builder.Build();
	}
	
	public GsonRequest<Object> RemoveLogin(String userId, String token, String loginId,
			ListenerId<Object> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "RemoveLogin");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		builder.addParam("loginId", loginId);
		
		return builder.Build();
	}
	
	public GsonRequest<List<UserLogin>> GetLogins(String userId, String token, 
			ListenerId<List<UserLogin>> listener, ErrorListenerId errorListener) {
		
		// The List<UserLogin> argument in the token lets Gson build a typed list of logins, not a
		// list of generic maps.
		Type responseType = new TypeToken<JsonValue<List<UserLogin>, Object>>() {}.getType();
		GsonRequest.Builder<List<UserLogin>> builder = new GsonRequest.Builder<List<UserLogin>>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "GetLogins");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		
		return builder.Build();
	}

	public GsonRequest<Object> SetDeviceInfo(String userId, String token, String deviceInfo, ListenerId<Object> listener, ErrorListenerId errorListener) {
		
		Type responseType = new TypeToken<JsonValue<Object, Object>>() {}.getType();
		GsonRequest.Builder<Object> builder = new GsonRequest.Builder<Object>(mContext, responseType, listener, 
				errorListener, Request.Method.POST, apiName, "SetDeviceInfo");
		
		builder.addParam("userId", userId);
		builder.addParam("token", token);
		// Sends a freshly generated device description, so this call refreshes the stored "regId",
		// MAC address and language on the server.
		builder.addParam("deviceInfo", this.generateSourceJson());
		
		return builder.Build();
	}
	
}
