/*
 * Holds one comment and moves it between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order. Both dates travel as epoch milliseconds.
 * Equality compares PartitionKey and RowKey, while hashCode is derived from RowKey alone.
 */
package com.mibelor.app.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Comment implements Parcelable {
    /**
     * No setters are shown; the Parcel constructor is the only code here that assigns these
     * fields.
     */
    protected String UserId, UserName, Message, YipiCommentId,
            YipiCommentInfoPartitionKey, YipiCommentInfoRowKey, PartitionKey,
            RowKey;
    protected java.util.Date CreationTime, TimeStamp;

    public String getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getMessage() {
        return Message;
    }

    public String getYipiCommentId() {
        return YipiCommentId;
    }

    public String getYipiCommentInfoPartitionKey() {
        return YipiCommentInfoPartitionKey;
    }

    public String getYipiCommentInfoRowKey() {
        return YipiCommentInfoRowKey;
    }

    public java.util.Date getCreationTime() {
        return CreationTime;
    }

    public java.util.Date getTimeStamp() {
        return TimeStamp;
    }

    public String getPartitionKey() {
        return PartitionKey;
    }

    public String getRowKey() {
        return RowKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UserId);
        dest.writeString(UserName);
        dest.writeString(Message);
        dest.writeString(YipiCommentId);
        dest.writeString(YipiCommentInfoPartitionKey);
        dest.writeString(YipiCommentInfoRowKey);
        // Both dates must be non-null, because getTime on null throws NullPointerException and the
        // comment cannot be parcelled.
        dest.writeLong(CreationTime.getTime());
        dest.writeLong(TimeStamp.getTime());
        dest.writeString(PartitionKey);
        dest.writeString(RowKey);
    }

    @Override
    public int hashCode() {
        // RowKey must be a decimal number string or parseLong throws NumberFormatException. The
        // cast keeps only the low 32 bits, so "4294967297" hashes to 1.
        return (int) Long.parseLong(RowKey);
    }

    @Override
    public boolean equals(Object o) {
        // Routes Comment arguments to the key comparison; any other type falls back to Object's
        // identity check.
        if (o instanceof Comment)
            return equals((Comment) o);
        else
            return super.equals(o);
    }

    public boolean equals(Comment c) {
        // c and both keys on each side must be non-null. Two comments with equal keys are equal
        // even if their messages differ.
        return (c.RowKey.equals(RowKey) && c.PartitionKey.equals(PartitionKey));
    }

    public Comment(Parcel in) {
        UserId = in.readString();
        UserName = in.readString();
        Message = in.readString();
        YipiCommentId = in.readString();
        YipiCommentInfoPartitionKey = in.readString();
        YipiCommentInfoRowKey = in.readString();
        // Reads in exactly the order writeToParcel writes; changing one without the other shifts
        // every later field.
        CreationTime = new Date(in.readLong());
        TimeStamp = new Date(in.readLong());
        PartitionKey = in.readString();
        RowKey = in.readString();
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
