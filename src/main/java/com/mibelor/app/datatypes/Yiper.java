/*
 * Links a user, a Yipi and a position with a creation time. It is parcelable, cloneable and
 * ordered by creation time, and its identity comes from UserId and YipiId.
 */
package com.mibelor.app.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Yiper implements Comparable<Yiper>, Parcelable, Cloneable {
	public String PositionId;
	
	public Date CreationTime;
	
	public String UserId;
	
	public String UserName;
	
	public String YipiId;
	
	public Yiper(Yiper other) {
		PositionId = other.PositionId;
		// Shares the same Date object with other, so mutating it shows in both.
		CreationTime = other.CreationTime;
		UserId = other.UserId;
		UserName = other.UserName;
		YipiId = other.YipiId;
	}
	
	protected Yiper(Parcel in) {
		
		PositionId = in.readString();
		long tmpCreationTime = in.readLong();
		// -1 stands for a null CreationTime, mirroring writeToParcel.
		CreationTime = tmpCreationTime != -1 ? new Date(tmpCreationTime) : null;
		UserId = in.readString();
		UserName = in.readString();
		YipiId = in.readString();
	}
	
	
	@Override
	public int compareTo(Yiper arg0) {
		// Earlier times sort first, and both CreationTime values must be non-null.
		return CreationTime.compareTo(arg0.CreationTime);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Yiper) {
			// The cast routes to the overload below, which matches on UserId and YipiId only and
			// ignores PositionId, UserName and time. This UserId and YipiId must be non-null.
			return equals((Yiper) o);
		} else {
			return super.equals(o);
		}
	}
	
	public boolean equals(Yiper o) {
		return UserId.equals(o.UserId) && YipiId.equals(o.YipiId);
	}
	
	@Override
	public int hashCode() {
	     
	    long result = 0;
	    
	    // YipiId must parse as a long, and the long is narrowed to int, so ids beyond the int
	    // range wrap. A null id hashes to 0, and equal Yipers share a YipiId, so they share a
	    // hash.
	    if (YipiId != null)
	    	result += Long.parseLong(YipiId);
	    
	    return (int)(result);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(PositionId);
		dest.writeLong(CreationTime != null ? CreationTime.getTime() : -1);
		dest.writeString(UserId);
		dest.writeString(UserName);
		dest.writeString(YipiId);
	}
	
	public static final Parcelable.Creator<Yiper> CREATOR = new Parcelable.Creator<Yiper>() {
		    
			@Override
			public Yiper createFromParcel(Parcel source) {
				return new Yiper(source);
			}

			@Override
			public Yiper[] newArray(int size) {
				return new Yiper[size];
			}
	};
	
	@Override
	public Yiper clone() throws CloneNotSupportedException {
		return (Yiper) super.clone();
	}
}
