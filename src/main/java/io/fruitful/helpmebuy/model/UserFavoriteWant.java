/*
 * Carries one favorite record linking a user to a want as six plain string fields, and lets
 * Android pass it between components through a Parcel. writeToParcel and CREATOR.createFromParcel
 * form a pair: fields are flattened as strings in a fixed order and rebuilt through the setters in
 * that same order. The class does not extend ParseObject; every field is a local string, including
 * the timestamps.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserFavoriteWant implements Parcelable {
    private String mObjectID;
    private String mValue;

    /**
     * Timestamps are kept as strings, not Dates, so no parsing or formatting happens in this
     * class.
     */
    private String mCreateAt;
    private String mUpdateAt;
    private String mUserId;
    private String mWantId;

    public String getmObjectID() {
        return mObjectID;
    }

    public void setmObjectID(String mObjectID) {
        this.mObjectID = mObjectID;
    }

    public String getmValue() {
        return mValue;
    }

    public void setmValue(String mValue) {
        this.mValue = mValue;
    }

    public String getmCreateAt() {
        return mCreateAt;
    }

    public void setmCreateAt(String mCreateAt) {
        this.mCreateAt = mCreateAt;
    }

    public String getmUpdateAt() {
        return mUpdateAt;
    }

    public void setmUpdateAt(String mUpdateAt) {
        this.mUpdateAt = mUpdateAt;
    }

    public String getmUserId() {
        return mUserId;
    }

    public void setmUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getmWantId() {
        return mWantId;
    }

    public void setmWantId(String mWantId) {
        this.mWantId = mWantId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mObjectID);
        parcel.writeString(mValue);
        parcel.writeString(mCreateAt);
        parcel.writeString(mUpdateAt);
        parcel.writeString(mUserId);
        parcel.writeString(mWantId);
    }

    /**
     * Android requires this public static CREATOR to rebuild instances from a Parcel; a null
     * string written out comes back as null.
     */
    public static final Parcelable.Creator<UserFavoriteWant> CREATOR = new Parcelable.Creator<UserFavoriteWant>() {
        @Override
        public UserFavoriteWant createFromParcel(Parcel source) {
            UserFavoriteWant userFavoriteWant = new UserFavoriteWant();
            // Read in the same order as writeToParcel writes
            userFavoriteWant.setmObjectID(source.readString());
            userFavoriteWant.setmValue(source.readString());
            userFavoriteWant.setmCreateAt(source.readString());
            userFavoriteWant.setmUpdateAt(source.readString());
            userFavoriteWant.setmUserId(source.readString());
            userFavoriteWant.setmWantId(source.readString());

            return userFavoriteWant;
        }

        @Override
        public UserFavoriteWant[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new UserFavoriteWant[size];
        }
    };
}
