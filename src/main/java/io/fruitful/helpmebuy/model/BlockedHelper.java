/*
 * Maps the Parse class BlockedHelper, which links a wanter id to a helper id and keeps the
 * helper's display name, and lets the record cross Android component boundaries as a Parcelable.
 * Every accessor reads or writes the ParseObject key store directly, and getQuery opens a query on
 * this class. writeToParcel and CREATOR must agree on the order of the four strings.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("BlockedHelper")
public class BlockedHelper extends ParseObject implements Parcelable {

    public String getWanterId() { return getString("wanterId"); }
    public void setWanterId(String mValue) { put("wanterId", mValue); }

    public String getHelperId() { return getString("helperId"); }
    public void setHelperId(String mValue) { put("helperId", mValue); }

    /**
     * The getter reads the key helperDisplayName, the same key setHelperDisplayName writes, even
     * though the getter's name is shorter.
     */
    public String getDisplayName() { return getString("helperDisplayName"); }
    public void setHelperDisplayName(String mValue) { put("helperDisplayName", mValue); }

    public static ParseQuery<BlockedHelper> getQuery() {
        return ParseQuery.getQuery(BlockedHelper.class);
    }

    //IMPLEMENT parcelable
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The object id goes first so the rebuilt copy points at the same server row, and
        // createFromParcel reads the strings back in exactly this order.
        parcel.writeString(getObjectId());
        parcel.writeString(getWanterId());
        parcel.writeString(getHelperId());
        parcel.writeString(getDisplayName());
    }

    public static final Parcelable.Creator<BlockedHelper> CREATOR
            = new Parcelable.Creator<BlockedHelper>() {

        @Override
        public BlockedHelper createFromParcel(Parcel source) {
            BlockedHelper blockedHelper = new BlockedHelper();
            blockedHelper.setObjectId(source.readString());
            blockedHelper.setWanterId(source.readString());
            blockedHelper.setHelperId(source.readString());
            blockedHelper.setHelperDisplayName(source.readString());
            return blockedHelper;
        }

        @Override
        public BlockedHelper[] newArray(int size) {
            return new BlockedHelper[size];
        }
    };
}
