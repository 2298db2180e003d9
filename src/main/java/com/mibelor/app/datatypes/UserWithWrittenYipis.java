/*
 * Pairs a User with a list of Yipi objects and parcels both, the User first and the list second.
 */
package com.mibelor.app.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UserWithWrittenYipis implements Parcelable {
	
	public User User;
	
	public List<Yipi> Yipis;
	
	public UserWithWrittenYipis(Parcel in) {
		// Reads in the order writeToParcel writes. The class loaders let the nested Parcelable
		// types be rebuilt, and readList fills the fresh list.
		User = in.readParcelable(User.class.getClassLoader());
		Yipis = new ArrayList<Yipi>();
		in.readList(Yipis, Yipi.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(User, flags);
		out.writeList(Yipis);
	}
	
	public static final Parcelable.Creator<UserWithWrittenYipis> CREATOR = new Parcelable.Creator<UserWithWrittenYipis>() {
    
		@Override
		public UserWithWrittenYipis createFromParcel(Parcel in) {
			
			return new UserWithWrittenYipis(in);
		}

		@Override
		public UserWithWrittenYipis[] newArray(int size) {
			return new UserWithWrittenYipis[size];
		}
	};
}
