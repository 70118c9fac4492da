/*
 * Maps the Parse class InappropriateWant, a report that links a reporter's id to the id of the
 * want being reported, and makes the record Parcelable. The accessors read and write ParseObject
 * keys directly, the two-argument constructor fills both keys, and getQuery opens a query on this
 * class.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("InappropriateWant")
public class InappropriateWant extends ParseObject implements Parcelable {
    public String getReporterId() {return getString("reporterId");}
    public void setReporterId(String reporterId) { put("reporterId", reporterId); }

    public String getInappropriateWantId() {return getString("inappropriateWantId");}
    public void setInappropriateWantId(String inappropriateWantId) { put("inappropriateWantId", inappropriateWantId); }

    public static ParseQuery<InappropriateWant> getQuery() {
        return ParseQuery.getQuery(InappropriateWant.class);
    }

    /**
     * Needed by CREATOR, and by the Parse SDK when it creates instances for query results.
     */
    public InappropriateWant() {}

    /**
     * Creates an unsaved report, so the object id stays unset until Parse saves it.
     */
    public InappropriateWant(String reporterId, String inappropriateWantId) {
        setReporterId(reporterId);
        setInappropriateWantId(inappropriateWantId);
    }

    //IMPLEMENT parcelable
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the object id, reporter id and reported want id, and createFromParcel must read
        // them back in the same order.
        parcel.writeString(getObjectId());
        parcel.writeString(getReporterId());
        parcel.writeString(getInappropriateWantId());
    }

    public static final Parcelable.Creator<InappropriateWant> CREATOR
            = new Parcelable.Creator<InappropriateWant>() {

        @Override
        public InappropriateWant createFromParcel(Parcel source) {
            InappropriateWant category = new InappropriateWant();
            category.setObjectId(source.readString());
            category.setReporterId(source.readString());
            category.setInappropriateWantId(source.readString());
            return category;
        }

        @Override
        public InappropriateWant[] newArray(int size) {
            return new InappropriateWant[size];
        }
    };
}
