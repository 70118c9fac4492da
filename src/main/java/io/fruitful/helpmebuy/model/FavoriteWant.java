/*
 * Maps the Parse class FavoriteWant, which records that a user (the adder) favorited a want,
 * identified by its id, and makes the record Parcelable. The accessors read and write ParseObject
 * keys directly, and getQuery opens a query on this class.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("FavoriteWant")
public class FavoriteWant extends ParseObject implements Parcelable {
    public String getAdderId() {return getString("adderId");}
    public void setAdderId(String adderId) { put("adderId", adderId); }

    /**
     * The favorited want is stored as a plain id string, not as a pointer to the object.
     */
    public String getFavoritedWantId() {return getString("favoritedWantId");}
    public void setFavoritedWantId(String mValue) { put("favoritedWantId", mValue); }

    public static ParseQuery<FavoriteWant> getQuery() {
        return ParseQuery.getQuery(FavoriteWant.class);
    }

    //IMPLEMENT parcelable
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes three strings in a fixed order, and createFromParcel reads the object id, adder
        // id and favorited want id back in the same sequence.
        parcel.writeString(getObjectId());
        parcel.writeString(getAdderId());
        parcel.writeString(getFavoritedWantId());
    }

    public static final Parcelable.Creator<FavoriteWant> CREATOR
            = new Parcelable.Creator<FavoriteWant>() {

        @Override
        public FavoriteWant createFromParcel(Parcel source) {
            FavoriteWant category = new FavoriteWant();
            category.setObjectId(source.readString());
            category.setAdderId(source.readString());
            category.setFavoritedWantId(source.readString());
            return category;
        }

        @Override
        public FavoriteWant[] newArray(int size) {
            return new FavoriteWant[size];
        }
    };
}
