/*
 * Maps the Parse class PurchaseOrder: an order tied to a help, with its number, currency,
 * description, receiver and shipper details, shipping address, acceptance date and several fee
 * amounts stored as doubles. Each accessor reads or writes one ParseObject key, and getQuery opens
 * a query on this class. writeToParcel flattens the record into an Android Parcel.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("PurchaseOrder")
public class PurchaseOrder extends ParseObject implements Parcelable {

    public static ParseQuery<PurchaseOrder> getQuery(){
        return ParseQuery.getQuery(PurchaseOrder.class);
    }

    public String getPONumber(){
        return getString("PONumber");
    }

    public void setPONumber(String value){
        put("PONumber", value);
    }

    public String getCurrency() { return getString("currency"); }
    public void setCurrency(String mValue) { put("currency", mValue); }

    /**
     * The key is description_ with a trailing underscore, so queries on this field must use that
     * exact name.
     */
    public String getDescription() { return getString("description_"); }
    public void setDescription(String mValue) { put("description_", mValue); }

    public String getHelpId() { return getString("helpId"); }
    public void setHelpId(String mValue) { put("helpId", mValue); }

    /**
     * The fee accessors, from hmbFee through totalFee, store plain doubles, and nothing here
     * derives the subtotal or the total from the other fees.
     */
    public double getHMBFee() { return getDouble("hmbFee"); }
    public void setHMBFee(double mValue) { put("hmbFee", mValue); }

    public boolean getIncludeChatRecords() { return getBoolean("includeChatRecords"); }
    public void setIncludeChatRecords(boolean mValue) { put("includeChatRecords", mValue); }

    public String getReceiverEmail() { return getString("receiverEmail"); }
    public void setReceiverEmail(String mValue) { put("receiverEmail", mValue); }

    public String getReceiverName() { return getString("receiverName"); }
    public void setReceiverName(String mValue) { put("receiverName", mValue); }

    public double getServiceFee() { return getDouble("serviceFee"); }
    public void setServiceFee(double mValue) { put("serviceFee", mValue); }

    public String getShipperName() { return getString("shipperName"); }
    public void setShipperName(String mValue) { put("shipperName", mValue); }

    public String getShippingAddress() { return getString("shippingAddress"); }
    public void setShippingAddress(String mValue) { put("shippingAddress", mValue); }

    public double getShippingFee() { return getDouble("shippingFee"); }
    public void setShippingFee(double mValue) { put("shippingFee", mValue); }

    public double getSubTotalFee() { return getDouble("subTotalFee"); }
    public void setSubTotalFee(double mValue) { put("subTotalFee", mValue); }

    public double getTotalFee() { return getDouble("totalFee"); }
    public void setTotalFee(double mValue) { put("totalFee", mValue); }

    public Date getAcceptedDate(){ return getDate("acceptedDate");}
    public void setAcceptedDate(Date mValue){ put("acceptedDate", mValue);}

    //IMPLEMENT parcelable
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes fifteen values in a fixed order: the object id, four strings, hmbFee, the
        // chat-records flag as a byte, two receiver strings, the service fee, two shipper strings,
        // then the shipping, subtotal and total fees. A Parcel carries no field names, so any
        // reader must use matching read calls in exactly this order.
        parcel.writeString(getObjectId());
        parcel.writeString(getPONumber());
        parcel.writeString(getCurrency());
        parcel.writeString(getDescription());
        parcel.writeString(getHelpId());
        parcel.writeDouble(getHMBFee());
        // The boolean goes out as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (getIncludeChatRecords() ? 1 : 0));
        parcel.writeString(getReceiverEmail());
        parcel.writeString(getReceiverName());
        parcel.writeDouble(getServiceFee());
        parcel.writeString(getShipperName());
        parcel.writeString(getShippingAddress());
        parcel.writeDouble(getShippingFee());
        parcel.writeDouble(getSubTotalFee());
        parcel.writeDouble(getTotalFee());
    }
}
