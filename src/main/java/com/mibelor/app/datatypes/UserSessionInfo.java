/*
 * Holds a session's user name, id, token and new-user flag, and makes them parcelable and
 * cloneable. isEmpty treats a missing id as no session at all.
 */
package com.mibelor.app.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class UserSessionInfo implements Parcelable, Cloneable {
	
	private String UserName;
	
	private String UserId;
	
	private String Token;
	
	private boolean NewUser;
	
	/**
	 * Starts with empty strings and NewUser false, so isEmpty reports true until an id is set.
	 */
	public UserSessionInfo() {
		UserName = "";
		UserId = "";
		Token = "";
	}
	
	public UserSessionInfo(String userName, String userId, String token, boolean isNewUser) {
		UserId = userId;
		UserName = userName;
		Token = token;
		NewUser = isNewUser;
	}
	
	protected UserSessionInfo(Parcel in) {		
		
		UserName = in.readString();
		UserId = in.readString();
		Token = in.readString();
		// The flag is read as a boxed Boolean to match writeValue in writeToParcel, and the four
		// reads must stay in the write order.
		NewUser = ((Boolean)in.readValue(ClassLoader.getSystemClassLoader())).booleanValue();
	}
	
	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		this.UserId = userId;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	public boolean isNewUser() {
		return NewUser;
	}

	public void setNewUser(boolean newUser) {
		NewUser = newUser;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(UserName);
		dest.writeString(UserId);
		dest.writeString(Token);
		dest.writeValue(NewUser);
	}
	
	public static final Parcelable.Creator<UserSessionInfo> CREATOR = new Parcelable.Creator<UserSessionInfo>() {
   
		@Override
		public UserSessionInfo createFromParcel(Parcel source) {
			return new UserSessionInfo(source);
		}

		@Override
		public UserSessionInfo[] newArray(int size) {
			return new UserSessionInfo[size];
		}
	};
	
	public boolean isEmpty() {
		// Only UserId decides emptiness, so a session with a name and token but an empty id still
		// counts as empty.
		return UserId == null || UserId.isEmpty();
	}
	
	@Override
	public UserSessionInfo clone() throws CloneNotSupportedException {
		// A shallow copy of Strings and a boolean; the copy's setters reassign fields, so they
		// leave the original unchanged.
		return (UserSessionInfo) super.clone();
	}
}
