/*
 * Describes one login, keyed by a Type and a social account id, with token and validity flags, and
 * makes it parcelable and copyable. A login built from a type alone is marked as a false login. A
 * copy made with the copy constructor is always a real login. equals builds on that flag, Type and
 * UserSocialId, while hashCode parses UserSocialId as a number.
 */
package com.mibelor.app.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class UserLogin implements Parcelable, Cloneable {
	
	public String LoginId;
	
	public int Type;
	
	public int NumLogin;
	
	public String Token;
	
	public String Data;
	
	public String UserSocialId;
	
	public String UserId;
	
	public String UserName;
	
	public boolean IsValid;
	
	public boolean IsFalseLogin;
	
	/**
	 * A type-only login counts as false until setFalseLogin changes it.
	 */
	public UserLogin(int type){
		Type = type;
		IsFalseLogin = true;
	}
	
	public UserLogin(Parcel in) {
		LoginId = in.readString();
		Type = in.readInt();
		NumLogin = in.readInt();
		Token = in.readString();
		Data = in.readString();
		UserSocialId = in.readString();
		UserId = in.readString();
		// Both booleans travel as boxed values through writeValue, between UserId and UserName.
		// Changing the order on either side shifts every later read.
		IsValid = ((Boolean)in.readValue(ClassLoader.getSystemClassLoader())).booleanValue();
		IsFalseLogin = ((Boolean)in.readValue(ClassLoader.getSystemClassLoader())).booleanValue();
		UserName = in.readString();
	}
	
	/**
	 * Copies every field but forces IsFalseLogin to false. A copy of a false login therefore
	 * becomes a real one and no longer equals its source.
	 */
	public UserLogin (UserLogin userLog) {
		this.LoginId = userLog.LoginId;
		this.Type = userLog.Type;
		this.NumLogin = userLog.NumLogin;
		this.Token = userLog.Token;
		this.Data = userLog.Data;
		this.UserSocialId = userLog.UserSocialId;
		this.UserId = userLog.UserId;
		this.IsValid = userLog.IsValid;
		this.IsFalseLogin = false;
		this.UserName = userLog.UserName;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public String getLoginId() {
		return LoginId;
	}

	public void setLoginId(String loginId) {
		this.LoginId = loginId;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		this.Type = type;
	}

	public int getNumLogin() {
		return NumLogin;
	}

	public void setNumLogin(int numLogin) {
		this.NumLogin = numLogin;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String  token) {
		this.Token = token;
	}

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		this.Data = data;
	}

	public String getUserSocialId() {
		return UserSocialId;
	}

	public void setUserSocialId(String userSocialId) {
		this.UserSocialId = userSocialId;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		this.UserId = userId;
	}

	public boolean isValid() {
		return IsValid;
	}

	public void setValid(boolean isValid) {
		this.IsValid = isValid;
	}

	public boolean isFalseLogin() {
		return IsFalseLogin;
	}

	public void setFalseLogin(boolean falseLogin) {
		this.IsFalseLogin = falseLogin;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(LoginId);
		out.writeInt(Type);
		out.writeInt(NumLogin);
		out.writeString(Token);
		out.writeString(Data);
		out.writeString(UserSocialId);
		out.writeString(UserId);
		out.writeValue(IsValid);
		out.writeValue(IsFalseLogin);
		out.writeString(UserName);
	}
	
	@Override
    public boolean equals(Object o)
    {
		boolean check = false;
	
		if(o == null){
			check = false;
		} else if(o instanceof UserLogin) {
			UserLogin other = (UserLogin)o;
			// Two false logins match on Type alone, and a false and a real login never match. Two
			// real logins need the same Type and UserSocialId, and this UserSocialId must be
			// non-null.
			if(other.isFalseLogin() && this.isFalseLogin()) {
				check = (this.Type == other.Type);
			} else if (this.isFalseLogin() && !other.isFalseLogin() || !this.isFalseLogin() && other.isFalseLogin()) {
				check = false;
			} else {
				check = (this.Type == other.Type && this.UserSocialId.equals(other.UserSocialId));
			}
				
		} else {
			check = super.equals(o);
		}
        return check;
    }
	
	@Override
	public int hashCode() {
	     
	    // UserSocialId must parse as a long, or NumberFormatException is thrown. Type 2 with id
	    // "10" hashes to 12, and a null id hashes to Type plus 1.
	    long result = UserSocialId != null ? Long.parseLong(UserSocialId): 1;
	    
	    return Type + (int) (result);
	}

	  public static final Parcelable.Creator<UserLogin> CREATOR = new Parcelable.Creator<UserLogin>() {
		
			@Override
			public UserLogin createFromParcel(Parcel source) {
				return new UserLogin(source);
			}
	
			@Override
			public UserLogin[] newArray(int size) {
				return new UserLogin[size];
			}
	};
	
	@Override
	protected UserLogin clone() throws CloneNotSupportedException {
		// Object.clone copies fields one by one, so the clone shares the same String references.
		// Unlike the copy constructor, it keeps IsFalseLogin as it is.
		return (UserLogin) super.clone();
	}
}
