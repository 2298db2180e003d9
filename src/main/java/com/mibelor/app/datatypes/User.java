/*
 * Carries a user's profile, activity counters and relationship flags in public fields and makes
 * them Parcelable, rebuilding instances through CREATOR.
 */
package com.mibelor.app.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class User implements Parcelable {
	public String Name;
	
	public String Email;
	
	public String UserId;
	
	public String Description;
	
	public String Url;
	
	public Integer NumberWrittenYipis;
	
	public Integer NumberPlacesWritten;
	
	public Integer NumberPlacesReaded;
	
	public Integer NumberInspirationYipis;
	
	public String LastWrittenYipi;
	
	public Date CreationTime;
	
	public boolean Blocked;
	
	public boolean IsFriend;
	
	public boolean IsFollowed;
	
	/**
	 * Read order must mirror writeToParcel.
	 */
	public User(Parcel in) {
		
		Name = in.readString();
		Email = in.readString();
		UserId = in.readString();
		Description = in.readString();
		Url = in.readString();
		// The Integer counters go through writeInt, so each must be non-null when writeToParcel
		// runs; once read back they are never null.
		NumberWrittenYipis = in.readInt();
		NumberPlacesWritten = in.readInt();
		NumberPlacesReaded = in.readInt();
		NumberInspirationYipis = in.readInt();
		LastWrittenYipi = in.readString();
		// The Date travels through Java serialization and may be null.
		CreationTime = (Date) in.readSerializable();
		// Booleans travel as ints, 1 for true and 0 for false; any nonzero value reads back as
		// true.
		Blocked = in.readInt() != 0;
		IsFriend = in.readInt() != 0;
		IsFollowed = in.readInt() != 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeString(Name);
		out.writeString(Email);
		out.writeString(UserId);
		out.writeString(Description);
		out.writeString(Url);
		out.writeInt(NumberWrittenYipis);
		out.writeInt(NumberPlacesWritten);
		out.writeInt(NumberPlacesReaded);
		out.writeInt(NumberInspirationYipis);
		out.writeString(LastWrittenYipi);
		out.writeSerializable(CreationTime);
		out.writeInt(Blocked ? 1 : 0);
		out.writeInt(IsFriend ? 1 : 0);
		out.writeInt(IsFollowed ? 1 : 0);
	}
	
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
	    public User createFromParcel(Parcel in) {
	        return new User(in);
	    }

	    public User[] newArray(int size) {
	        return new User[size];
	    }
	};
}
