/*
 * Holds one yipi record and moves it between four forms: a Cursor row, ContentValues for writing
 * back, an Android Parcel, and in-memory copies. The Cursor constructor reads fixed column indices
 * while getContentValues writes named columns, so both must stay in step with the table layout.
 * writeToParcel and the Parcel constructor must handle fields in the same order. A separate
 * constructor builds a placeholder from a Position and string resources and marks it through
 * isFakeYipi. equals and hashCode rest on YipiId, and compareTo orders by CreationTime.
 */
package com.mibelor.app.datatypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibelor.app.R;
import com.mibelor.app.common.Base62Encoder;

import java.util.Date;

public class Yipi implements Comparable<Yipi>, Parcelable, Cloneable {
    /**
     * Values for Type; equals and getContentValues treat 2 (BROADCAST_YIPI) and above differently
     * from 1.
     */
    public static final int STANDARD_YIPI = 1;
    public static final int BROADCAST_YIPI = 2;
    public static final int GLOBAL_YIPI = 3;
    public static final int PRIVATE_YIPI = 4;

    /**
     * Set to true only by the Position constructor or setFakeYipi; the Cursor and copy
     * constructors force it to false, while clone keeps the source's value.
     */
    private boolean isFakeYipi = false;

    public Date CreationTime;
    public int Version;
    public String UserId;
    public String OwnerUserId;
    public String PositionId;
    public double Latitude;
    public double Longitude;
    /**
     * The Cursor and Position constructors copy Latitude and Longitude here; only the Parcel and
     * copy constructors can carry values that differ from them.
     */
    public double AbsoluteLatitude;
    public double AbsoluteLongitude;
    public String Message;
    public String Photo;
    public String YipiId;
    public String UserName;
    public String OwnerName;
    public String PartitionKey;
    public String RowKey;
    public int PhotosNumber ;
    public int Type;
    public String GeocodedString;
    public String Establishment;
    public String Country;
    public String City;
    public String ShortUrl;
    public int FavouriteCount;
    public int NumComments;
    public boolean NotifyToUser;

    public boolean IsFavourite;
    public boolean IsSuperYipi;

    public String CompressedPositionId;
    public String CompressedYipiId;

    /**
     * Lets Android rebuild a Yipi from a Parcel through the protected constructor.
     */
    public static final Creator<Yipi> CREATOR = new Creator<Yipi>() {
        @Override
        public Yipi createFromParcel(Parcel in) {
            return new Yipi(in);
        }

        @Override
        public Yipi[] newArray(int size) {
            return new Yipi[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding one on either
     * side shifts every later read. A CreationTime of -1 stands for null, and each boolean arrives
     * as one byte, nonzero meaning true.
     */
    protected Yipi(Parcel in) {
        PositionId = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        AbsoluteLatitude = in.readDouble();
        AbsoluteLongitude = in.readDouble();
        Version = in.readInt();
        long tmpCreationTime = in.readLong();
        CreationTime = tmpCreationTime != -1 ? new Date(tmpCreationTime) : null;
        Message = in.readString();
        UserId = in.readString();
        UserName = in.readString();
        YipiId = in.readString();
        City = in.readString();
        Country = in.readString();
        Establishment = in.readString();
        GeocodedString = in.readString();
        CompressedPositionId = in.readString();
        CompressedYipiId = in.readString();
        PartitionKey = in.readString();
        RowKey = in.readString();
        PhotosNumber = in.readInt();
        Type = in.readInt();
        ShortUrl = in.readString();
        IsFavourite = in.readByte() != 0;
        IsSuperYipi = in.readByte() != 0;
        OwnerName = in.readString();
        OwnerUserId = in.readString();
        Photo = in.readString();
        NotifyToUser = in.readByte() != 0;
        FavouriteCount = in.readInt();
        NumComments = in.readInt();
    }

    /**
     * Reads columns by fixed index, so the query's column order must match these positions.
     * GeocodedString, Version, NotifyToUser and both compressed ids are not read and keep their
     * Java defaults.
     */
    public Yipi(Cursor c) {
        IsFavourite = c.getInt(7) != 0;
        IsSuperYipi = c.getInt(8) != 0;

        // A super yipi takes its keys from columns 22 and 21; any other row takes them from
        // columns 1 and 2.
        if (IsSuperYipi) {
            PartitionKey = c.getString(22);
            RowKey = c.getString(21);
        } else {
            PartitionKey = c.getString(1);
            RowKey = c.getString(2);
        }
        PositionId = c.getString(5);
        Latitude = c.getDouble(11);
        AbsoluteLatitude = Latitude;

        Longitude = c.getDouble(12);
        AbsoluteLongitude = Longitude;
        // The column holds milliseconds since the epoch, the same form getContentValues stores.
        CreationTime = new Date(c.getLong(19));
        Message = c.getString(3);
        UserId = c.getString(9);
        UserName = c.getString(14);
        YipiId = c.getString(4);
        City = c.getString(15);
        Country = c.getString(16);
        Establishment = c.getString(17);

        PhotosNumber = c.getInt(6);
        Type = c.getInt(13);
        ShortUrl = c.getString(10);
        OwnerName = c.getString(20);
        OwnerUserId = c.getString(23);
        Photo = c.getString(24);
        FavouriteCount = c.getInt(25);
        NumComments = c.getInt(26);

        isFakeYipi = false;
    }

    /**
     * Builds a placeholder with resource text, a fixed owner and user id, and the Type given by
     * the caller. A null position gives coordinates 0 and the string "0" for PositionId,
     * PartitionKey and CompressedPositionId.
     */
    public Yipi(Position position, Context context, int type) {
        isFakeYipi = true;

        if (position != null) {
            Latitude = position.getLatitude();
            AbsoluteLatitude = Latitude;
            Longitude = position.getLongitude();
            AbsoluteLongitude = Longitude;
            PositionId = position.toString();
            PartitionKey = position.toString();

            // Derived from the same position string used for PositionId and PartitionKey.
            CompressedPositionId = Base62Encoder.compressedYipiId(position.toString());
        } else {
            Latitude = 0.;
            AbsoluteLatitude = 0.;
            Longitude = 0.;
            AbsoluteLongitude = 0.;
            PositionId = "0";
            PartitionKey = "0";
            CompressedPositionId = "0";
        }

        int demoVersion = 4;
        String mibelorUUID = "5a4d5c6c-5a29-492a-bcfc-7f3968431438";

        YipiId = "0";
        RowKey = "0";
        Version = demoVersion;
        // Stamped with the current time, so compareTo places it among other yipis by that moment.
        CreationTime = new Date();
        Message = context.getString(R.string.empty_yipi_text);
        OwnerUserId = mibelorUUID;
        UserId = mibelorUUID;
        UserName = context.getString(R.string.yipieto);
        GeocodedString = "";
        Establishment = "";
        Country = "";
        City = "";
        CompressedYipiId = "0";

        PhotosNumber = 0;
        Type = type;
        ShortUrl = "";
        Photo = "";
        IsFavourite = false;
        IsSuperYipi = false;
        FavouriteCount = 0;
        NumComments = 0;
        NotifyToUser = false;
    }

    /**
     * Copies field by field; strings and the CreationTime Date are shared references, and
     * isFakeYipi is reset to false even when the source was a placeholder.
     */
    public Yipi(Yipi yipi) {
        isFakeYipi = false;
        PositionId = yipi.PositionId;
        Latitude = yipi.Latitude;
        Longitude = yipi.Longitude;
        AbsoluteLatitude = yipi.AbsoluteLatitude;
        AbsoluteLongitude = yipi.AbsoluteLongitude;
        Version = yipi.Version;
        CreationTime = yipi.CreationTime;
        Message = yipi.Message;
        UserId = yipi.UserId;
        UserName = yipi.UserName;
        YipiId = yipi.YipiId;
        City = yipi.City;
        Country = yipi.Country;
        Establishment = yipi.Establishment;
        GeocodedString = yipi.GeocodedString;
        CompressedPositionId = yipi.CompressedPositionId;
        CompressedYipiId = yipi.CompressedYipiId;
        PartitionKey = yipi.PartitionKey;
        RowKey = yipi.RowKey;
        PhotosNumber = yipi.PhotosNumber;
        Type = yipi.Type;
        ShortUrl = yipi.ShortUrl;
        IsFavourite = yipi.IsFavourite;
        IsSuperYipi = yipi.IsSuperYipi;
        OwnerName = yipi.OwnerName;
        OwnerUserId = yipi.OwnerUserId;
        Photo = yipi.Photo;
        NotifyToUser = yipi.NotifyToUser;
        FavouriteCount = yipi.FavouriteCount;
        NumComments = yipi.NumComments;
    }

    /**
     * Orders by CreationTime ascending. A null argument compares as equal, and otherwise both
     * CreationTime values must be non-null or Date.compareTo throws.
     */
    @Override
    public int compareTo(Yipi yipi) {
        int ret = 0;
        if (yipi != null) {
            ret = CreationTime.compareTo(yipi.CreationTime);
        }
        return ret;
    }

    /**
     * Yipi arguments go to the typed overload; any other type falls back to Object.equals, which
     * is identity and so returns false here.
     */
    @Override
    public boolean equals(Object o) {
        boolean retValue = false;
        if (o == null) {
            retValue = false;
        } else if (o instanceof Yipi) {
            retValue = equals((Yipi) o);
        } else {
            retValue = super.equals(o);
        }
        return retValue;
    }

    /**
     * The rule depends on the argument's Type: for 2 and above only YipiId must match, for lower
     * types YipiId and PositionId must both match. This instance's YipiId, and for lower types its
     * PositionId, must be non-null.
     */
    public boolean equals(Yipi yipi) {
        boolean retVal = false;
        if (yipi != null) {
            if (yipi.Type >= 2) {
                retVal = YipiId.equals(yipi.YipiId);
            } else {
                retVal = YipiId.equals(yipi.YipiId) && PositionId.equals(yipi.PositionId);
            }
        }
        return retVal;
    }

    /**
     * Parses YipiId, or RowKey when YipiId is null, as a decimal long and keeps its low 32 bits,
     * so "4294967297" hashes to 1. A non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    @Override
    public int hashCode() {
        long hash;
        if (YipiId != null) {
            hash = Long.parseLong(YipiId);
        } else {
            hash = Long.parseLong(RowKey);
        }
        return (int) hash;
    }

    public Position getPosition(Context context) {
        return new Position(Latitude,Longitude,context);
    }

    /**
     * The provider name "view_yipi" only labels the Location. Its time comes from CreationTime,
     * which must be non-null.
     */
    public Location getLocation() {
        Location position = new Location("view_yipi");
        position.setLatitude(Latitude);
        position.setLongitude(Longitude);
        position.setTime(CreationTime.getTime());
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates with false, so it also clears IsSuperYipi on this object.
     */
    public ContentValues getContentValues() {
        return getContentValues(false);
    }

    /**
     * Overwrites the IsSuperYipi field before building the values, so both the flag written here
     * and any later parcel carry the argument, not the earlier state.
     */
    public ContentValues getContentValues(boolean isSuperYipi) {
        IsSuperYipi = isSuperYipi;

        ContentValues values = new ContentValues();
        values.put("PositionId", PositionId);
        values.put("Latitude", Latitude);
        values.put("Longitude", Longitude);
        values.put("CreationTime", CreationTime != null ? CreationTime.getTime() : -1L);
        values.put("Message", Message);
        values.put("UserId", UserId);
        values.put("UserName", UserName);
        values.put("YipiId", YipiId);
        values.put("City", City);
        values.put("Country", Country);
        values.put("Establishment", Establishment);
        // For a Type below BROADCAST_YIPI, such as 1, the keys are rebuilt from PositionId and
        // YipiId. For 2 to 4 the stored PartitionKey and RowKey are written as they are.
        values.put("PartitionKey", Type < BROADCAST_YIPI ? PositionId : PartitionKey);
        values.put("RowKey", Type < BROADCAST_YIPI ? YipiId : RowKey);
        values.put("PhotosNumber", PhotosNumber);
        values.put("Type", Type);
        values.put("ShortUrl", ShortUrl);
        values.put("IsFavourite", IsFavourite ? 1 : 0);
        values.put("IsSuperYipi", IsSuperYipi ? 1: 0);
        values.put("OwnerName", OwnerName);
        values.put("OwnerUserId", OwnerUserId);
        // Super yipis also store their keys in two extra columns.
        if (IsSuperYipi) {
            values.put("SuperYipiRowKey", RowKey);
            values.put("SuperYipisPartitionKey", PartitionKey);
        }
        values.put("Photo", Photo);
        values.put("FavouriteCount", FavouriteCount);
        values.put("NumComments", NumComments);
        return values;
    }

    /**
     * Field order must match the Parcel constructor; a null CreationTime is written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(PositionId);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeDouble(AbsoluteLatitude);
        dest.writeDouble(AbsoluteLongitude);
        dest.writeInt(Version);
        dest.writeLong(CreationTime != null ? CreationTime.getTime() : -1);
        dest.writeString(Message);
        dest.writeString(UserId);
        dest.writeString(UserName);
        dest.writeString(YipiId);
        dest.writeString(City);
        dest.writeString(Country);
        dest.writeString(Establishment);
        dest.writeString(GeocodedString);
        dest.writeString(CompressedPositionId);
        dest.writeString(CompressedYipiId);
        dest.writeString(PartitionKey);
        dest.writeString(RowKey);
        dest.writeInt(PhotosNumber);
        dest.writeInt(Type);
        dest.writeString(ShortUrl);
        dest.writeByte((byte) (IsFavourite ? 1 : 0));
        dest.writeByte((byte) (IsSuperYipi ? 1 : 0));
        dest.writeString(OwnerName);
        dest.writeString(OwnerUserId);
        dest.writeString(Photo);
        dest.writeByte((byte) (NotifyToUser ? 1 : 0));
        dest.writeInt(FavouriteCount);
        dest.writeInt(NumComments);
    }

    /**
     * Shallow copy through Object.clone: every field, including isFakeYipi, is copied, and
     * reference fields such as CreationTime stay shared with the original.
     */
    @Override
    public Yipi clone() throws CloneNotSupportedException {
        return (Yipi) super.clone();
    }

    public boolean isFakeYipi() {
        return isFakeYipi;
    }

    public void setFakeYipi(boolean isFakeYipi) {
        this.isFakeYipi = isFakeYipi;
    }
}
