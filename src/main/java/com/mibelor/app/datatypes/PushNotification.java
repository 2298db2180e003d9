/*
 * Holds one notification and moves it between a Yipi, an incoming Bundle, a Parcel and a database
 * row. getContentValues and the Cursor constructor form the storage pair. writeToParcel and the
 * Parcel constructor form the in-memory pair. Only the Cursor path restores a stored date; the
 * Yipi, Bundle and Parcel paths stamp the current time.
 */
package com.mibelor.app.datatypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PushNotification implements Parcelable {
	
	private int type;
	
	private String shortUrl;
	
	private String userId;
	
	private String userName;
	
	private String data;
	
	private Date date;
	
	private Yipi yipi;
	
	public PushNotification(Yipi yipi) {
		// Yipi Type 1 maps to -1 and 2 maps to -2; any other value leaves type at 0.
		switch (yipi.Type) {
			case 1:
				type = -1;
				break;
			case 2:
				type = -2;
				break;
		}
		
		userId = yipi.UserId;
		userName = yipi.UserName;
		shortUrl = yipi.ShortUrl;
		
		this.yipi = yipi;
		
		data = yipi.Message;
		
		date = new Date();
	}
	
	public PushNotification(Bundle data) {
		// Integer.parseInt throws NumberFormatException if "type" is missing or not numeric. yipi
		// stays null on this path, as it does on the Cursor path.
		type = Integer.parseInt(data.getString("type"));
		shortUrl = data.getString("shortUrl");
		userId = data.getString("userId");
		userName = data.getString("userName");
		this.data = data.getString("data");
		
		date = new Date();
	}
	
	/**
	 * Field order must match writeToParcel. The date is not parcelled, so it becomes the current
	 * time.
	 */
	protected PushNotification(Parcel in) {
		type = in.readInt();
		shortUrl = in.readString();
		userId = in.readString();
		userName = in.readString();
		data = in.readString();
		yipi = in.readParcelable(Yipi.class.getClassLoader());
		
		date = new Date();
	}
	
	public PushNotification(Cursor data) {
		// Column 0 is skipped. Columns 1 to 6 must hold type, shortUrl, userId, userName, data and
		// the date in epoch milliseconds, matching the keys getContentValues writes.
		type = data.getInt(1);
		shortUrl = data.getString(2);
		userId = data.getString(3);
		userName = data.getString(4);
		this.data = data.getString(5);
		date = new Date(data.getLong(6));
	}
	
	public Date getDate() {
		return date;
	}
	
	public ContentValues getContentValues() {
		
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("shortUrl", shortUrl);
		values.put("userId", userId);
		values.put("userName", userName);
		values.put("data", data);
		// Stored as epoch milliseconds so the Cursor constructor can rebuild the Date; yipi is not
		// stored in the row.
		values.put("date", date.getTime());
		
		return values;
	}
	
	public Yipi getYipi() {
		return yipi;
	}

	public int getType() {
		return type;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getData() {
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeString(shortUrl);
		out.writeString(userId);
		out.writeString(userName);
		out.writeString(data);
		// Written after the other fields; the Parcel constructor reads it last.
		out.writeParcelable(yipi, 1);
	}
	
	public static final Parcelable.Creator<PushNotification> CREATOR = new Parcelable.Creator<PushNotification>() {
		   
		
		@Override
		public PushNotification createFromParcel(Parcel source) {
			return new PushNotification(source);
		}

		@Override
		public PushNotification[] newArray(int size) {
			return new PushNotification[size];
		}

	};
}
