/*
 * Holds a message with coordinates, a photo URI string and a street address. It converts to and
 * from a Parcel, a database Cursor row and a Bundle, and produces ContentValues for storage. Id is
 * carried only by the Parcel and Cursor paths; the field constructor, the Bundle constructor,
 * getBundle and getContentValues leave it out, so it stays 0 there.
 */
package com.mibelor.app.datatypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Draft implements Parcelable {
    public int Id;
    public double Latitude, Longitude;
    public String Message, PhotoUri, StreetAddress;

    public Draft(String Message, double Latitude, double Longitude,
            String PhotoUri, String StreetAddress) {
        this.Message = Message;
        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.PhotoUri = PhotoUri;
        this.StreetAddress = StreetAddress;
    }

    public Draft(Parcel in) {
        Id = in.readInt();
        Message = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        PhotoUri = in.readString();
        StreetAddress = in.readString();
    }

    /**
     * Reads by column index, not name: the query must select Id, Message, Latitude, Longitude,
     * PhotoUri and StreetAddress in exactly that order, and the cursor must already be on a row.
     */
    public Draft(Cursor in) {
        Id = in.getInt(0);
        Message = in.getString(1);
        Latitude = in.getDouble(2);
        Longitude = in.getDouble(3);
        PhotoUri = in.getString(4);
        StreetAddress = in.getString(5);

    }

    /**
     * Missing keys give null strings and 0.0 coordinates, Bundle's own defaults.
     */
    public Draft(Bundle in) {
        Message = in.getString("Message");
        Latitude = in.getDouble("Latitude");
        Longitude = in.getDouble("Longitude");
        PhotoUri = in.getString("PhotoUri");
        StreetAddress = in.getString("StreetAddress");

    }

    /**
     * Id is left out, so writing these values never sets the id column.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Message", Message);
        contentValues.put("Latitude", Latitude);
        contentValues.put("Longitude", Longitude);
        contentValues.put("PhotoUri", PhotoUri);
        contentValues.put("StreetAddress", StreetAddress);
        return contentValues;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("Message", Message);
        bundle.putDouble("Latitude", Latitude);
        bundle.putDouble("Longitude", Longitude);
        bundle.putString("PhotoUri", PhotoUri);
        bundle.putString("StreetAddress", StreetAddress);
        return bundle;
    }

    public int getId() {
        return Id;
    }

    public double getLatitude() {
        return Latitude;
    }

    public String getMessage() {
        return Message;
    }

    public double getLongitude() {
        return Longitude;
    }

    public String getPhotoUri() {
        return PhotoUri;
    }

    public android.net.Uri getUri() {
        // A null PhotoUri returns null instead of being parsed; any other string is parsed without
        // validation.
        return PhotoUri != null ? android.net.Uri.parse(PhotoUri) : null;
    }

    public String getStreetAddress() {
        return StreetAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: Id, Message, Latitude, Longitude, PhotoUri,
        // StreetAddress.
        dest.writeInt(Id);
        dest.writeString(Message);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeString(PhotoUri);
        dest.writeString(StreetAddress);
    }

    public static final Creator<Draft> CREATOR = new Parcelable.Creator<Draft>() {
        @Override
        public Draft createFromParcel(Parcel in) {
            return new Draft(in);
        }

        @Override
        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };

}
