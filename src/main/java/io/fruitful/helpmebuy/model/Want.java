/*
 * Models a shopping request stored in the Want Parse class, with typed accessors over its keys. A
 * few local-only fields (display strings, favorite flag, unread count, sort order, cached photo
 * URLs) are kept as plain Java fields. They are never put into the ParseObject, so they are never
 * saved. getWantPhoto collects up to four photo files into a cached URL list. writeToParcel and
 * CREATOR.createFromParcel flatten a chosen subset of keys and local fields into a Parcel and
 * rebuild a new Want from it in the same order, so a Want can be passed between Android
 * components.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;

@ParseClassName("Want")
public class Want extends ParseObject implements Parcelable {

    /**
     * Preformatted display strings set by callers; they are separate from the deliverDate and
     * updatedDate keys and are not saved.
     */
    private String mDeliverDateString;
    private String mUpdatedAtString;
    private String mUserProfilePicture;

    /**
     * Local-only flag: it is kept in a field rather than passed to put(), so it reaches a Parcel
     * but never the server.
     */
    private boolean mIsFavorited = false;

    private int mNumberUnreadMessage;
    /**
     * Null means the URL cache has not been built yet; see getWantPhoto.
     */
    private ArrayList<String> mWantPhoto;

    /**
     * Local position used for ordering. It is neither saved nor parceled, so a copy rebuilt from a
     * Parcel starts with 0.
     */
    private int order = 0;

    /**
     * No-arg constructor needed by the Parse SDK to instantiate subclasses, and used by
     * createFromParcel.
     */
    public Want() {
    }

    /**
     * Sets only the title key; the object stays unsaved until the caller saves it.
     */
    public Want(String title) {
        put("title", title);
    }

    public String getUpdatedAtString() {
        return mUpdatedAtString;
    }

    public void setUpdatedAtString(String updatedAtString) {
        this.mUpdatedAtString = updatedAtString;
    }

    public String getDeliverDateString() {
        return mDeliverDateString;
    }

    public void setDeliverDateString(String deliverDateString) {
        this.mDeliverDateString = deliverDateString;
    }

    // Builds the list of photo URLs once and caches it
    public ArrayList<String> getWantPhoto() {
        // Photos are added in slot order, skipping empty slots and files without a URL: with
        // photo1 and photo3 set, the list is [url1, url3]. The cache is not refreshed when a
        // setPhoto method later changes a slot; setWantPhoto(null) forces a rebuild on the next
        // call.
        if (mWantPhoto == null) {
            mWantPhoto = new ArrayList<String>();
            ParseFile parseFileOne = getParseFile("photo1");
            if (parseFileOne != null && parseFileOne.getUrl() != null) {
                mWantPhoto.add(parseFileOne.getUrl());
            }

            ParseFile parseFileTwo = getParseFile("photo2");
            if (parseFileTwo != null && parseFileTwo.getUrl() != null) {
                mWantPhoto.add(parseFileTwo.getUrl());
            }

            ParseFile parseFileThree = getParseFile("photo3");
            if (parseFileThree != null && parseFileThree.getUrl() != null) {
                mWantPhoto.add(parseFileThree.getUrl());
            }

            ParseFile parseFileFour = getParseFile("photo4");
            if (parseFileFour != null && parseFileFour.getUrl() != null) {
                mWantPhoto.add(parseFileFour.getUrl());
            }
        }
        return mWantPhoto;
    }

    public void setWantPhoto(ArrayList<String> wantPhoto) {
        // Replaces the cache outright; passing null makes the next getWantPhoto call rebuild it
        // from the photo keys.
        this.mWantPhoto = wantPhoto;
    }

    public String getBuyFrom() {
        return getString("buyFrom");
    }

    public void setBuyFrom(String buyFrom) {
        put("buyFrom", buyFrom);
    }

    public String getCategory() {
        return getString("category");
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public String getCopiedParentWantId() {
        return getString("copiedParentWantId");
    }

    public void setCopiedParentWantId(String copiedParentWantId) {
        // A null id is ignored rather than stored, so an earlier value is kept, and a null read
        // from a Parcel leaves the key absent.
        if (copiedParentWantId != null) {
            put("copiedParentWantId", copiedParentWantId);
        }
    }

    /**
     * getInt yields 0 when the key is unset, so a new Want reports zero copies.
     */
    public int getCopiesNumber() {
        return getInt("copiesNumber");
    }

    public void setCopiesNumber(int copiesNumber) {
        put("copiesNumber", copiesNumber);
    }

    public int getHelpsNumber() {
        return getInt("helpsNumber");
    }

    public void setHelpsNumber(int helpsNumber) {
        put("helpsNumber", helpsNumber);
    }

    public Date getDeliverDate() {
        return getDate("deliverDate");
    }

    public void setDeliverDate(Date deliverDate) {
        put("deliverDate", deliverDate);
    }

    public String getDescription() {
        // The stored key carries a trailing underscore; queries on this field must use
        // description_.
        return getString("description_");
    }

    public void setDescription(String description) {
        put("description_", description);
    }

    public String getExtraInfo() {
        return getString("extraInfo");
    }

    public void setExtraInfo(String extraInfo) {
        put("extraInfo", extraInfo);
    }

    public boolean isFavorite() {
        return mIsFavorited;
    }

    public void setIsFavorite(boolean mIsFavorite) {
        this.mIsFavorited = mIsFavorite;
    }

    /**
     * getBoolean returns false for an unset key, so a Want without this key reads as not a range.
     */
    public boolean isPriceRange() {
        return getBoolean("isPriceRange");
    }

    public void setIsPriceRange(boolean isPriceRange) {
        put("isPriceRange", isPriceRange);
    }

    public String getOfferPriceString() {
        return getString("offerPriceString");
    }

    public void setOfferPriceString(String offerPriceString) {
        put("offerPriceString", offerPriceString);
    }

    public ParseFile getPhotoOne() {
        return getParseFile("photo1");
    }

    public void setPhotoOne(ParseFile photo) {
        put("photo1", photo);
    }

    public ParseFile getPhotoTwo() {
        return getParseFile("photo2");
    }

    public void setPhotoTwo(ParseFile photo) {
        put("photo2", photo);
    }

    public ParseFile getPhotoThree() {
        return getParseFile("photo3");
    }

    public void setPhotoThree(ParseFile photo) {
        put("photo3", photo);
    }

    public ParseFile getPhotoFour() {
        return getParseFile("photo4");
    }

    public void setPhotoFour(ParseFile photo) {
        put("photo4", photo);
    }

    public String getPriceCurrency() {
        return getString("priceCurrency");
    }

    public void setPriceCurrency(String priceCurrency) {
        put("priceCurrency", priceCurrency);
    }

    /**
     * getDouble yields 0 for an unset key, as does getPriceTo.
     */
    public double getPriceFrom() {
        return getDouble("priceFrom");
    }

    public void setPriceFrom(double priceFrom) {
        put("priceFrom", priceFrom);
    }

    public double getPriceTo() {
        return getDouble("priceTo");
    }

    public void setPriceTo(double priceTo) {
        put("priceTo", priceTo);
    }

    public String getShipTo() {
        return getString("shipTo");
    }

    public void setShipTo(String shipTo) {
        put("shipTo", shipTo);
    }

    public String getShippingMethod() {
        return getString("shippingMethod");
    }

    public void setShippingMethod(String shippingMethod) {
        put("shippingMethod", shippingMethod);
    }

    public String getTitle() {
        return getString("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public boolean isSuspended() {
        return getBoolean("isSuspended");
    }

    public void setIsSuspended(boolean isSuspended) {
        put("isSuspended", isSuspended);
    }

    public String getUserProfilePicture() {
        return mUserProfilePicture;
    }

    public void setUserProfilePicture(String userProfilePicture) {
        this.mUserProfilePicture = userProfilePicture;
    }

    public String getWanterDisplayName() {
        return getString("wanterDisplayName");
    }

    public void setWanterDisplayName(String wanterDisplayName) {
        put("wanterDisplayName",wanterDisplayName);
    }

    public String getWanterId() {
        return getString("wanterId");
    }

    public void setWanterId(String wanterId) {
        put("wanterId", wanterId);
    }

    public int getStatus() {
        return getInt("status");
    }

    public void setStatus(int status) {
        put("status", status);
    }

    public int getNegotiatingHelpsNumber() {
        return getInt("negotiatingHelpsNumber");
    }

    public void setNegotiatingHelpsNumber(int negotiatingHelpsNumber) {
        put("negotiatingHelpsNumber", negotiatingHelpsNumber);
    }

    public int getConfirmedHelpsNumber() {
        return getInt("confirmedHelpsNumber");
    }

    public void setConfirmedHelpsNumber(int confirmedHelpsNumber) {
        put("confirmedHelpsNumber", confirmedHelpsNumber);
    }

    public int getCompletedHelpsNumber() {
        return getInt("completedHelpsNumber");
    }

    public void setCompletedHelpsNumber(int completedHelpsNumber) {
        put("completedHelpsNumber", completedHelpsNumber);
    }

    /**
     * Returns a fresh typed query over the Want class for callers to constrain.
     */
    public static ParseQuery<Want> getQuery() {
        return ParseQuery.getQuery(Want.class);
    }

    public int getNumberUnreadMessage() {
        return mNumberUnreadMessage;
    }

    public void setNumberUnreadMessage(int numberUnreadMessage) {
        this.mNumberUnreadMessage = numberUnreadMessage;
    }

    public int getReportInappropriateCount() {
        // The stored key spells AppropriateCount with a capital A, unlike the method name.
        return getInt("reportInAppropriateCount");
    }

    public void setReportInappropriateCount(int reportInappropriateCount) {
        put("reportInAppropriateCount", reportInappropriateCount);
    }

    public void setNeedNoMoreHelper(boolean isNeedNoMoreHelper) {
        // Stored under needsNoMoreHelper, the same key that isNeedNoMorehelper reads.
        put("needsNoMoreHelper", isNeedNoMoreHelper);
    }

    public void setMaxHelper(int maxHelper) {
        put("maxHelper", maxHelper);
    }

    public int getMaxHelper() {
        return getInt("maxHelper");
    }

    public boolean isNeedNoMorehelper() {
        return getBoolean("needsNoMoreHelper");
    }

    public Date getUpdatedDate() {
        return getDate("updatedDate");
    }

    public void setUpdatedDate(Date updatedDate) {
        put("updatedDate", updatedDate);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This sequence is the Parcel layout and must match createFromParcel read for read. Only
        // these values cross: the date keys, photo files, maxHelper, needsNoMoreHelper and the
        // helper counters other than helpsNumber are not written, so a rebuilt Want reads them as
        // unset.
        parcel.writeString(getObjectId());
        parcel.writeString(getBuyFrom());
        parcel.writeString(getCategory());
        parcel.writeString(getCopiedParentWantId());
        parcel.writeInt(getCopiesNumber());
        // The display string is sent here, not the deliverDate key.
        parcel.writeString(getDeliverDateString());
        parcel.writeString(getDescription());
        parcel.writeString(getExtraInfo());
        parcel.writeString(getPriceCurrency());
        parcel.writeDouble(getPriceFrom());
        parcel.writeDouble(getPriceTo());
        parcel.writeString(getShipTo());
        parcel.writeString(getShippingMethod());
        parcel.writeString(getTitle());
        parcel.writeString(mUserProfilePicture);
        parcel.writeString(getWanterDisplayName());
        parcel.writeString(getWanterId());
        parcel.writeInt(getStatus());
        // Each flag goes as one byte, 1 for true and 0 for false; createFromParcel treats any
        // nonzero byte as true.
        parcel.writeByte((byte)(isFavorite() ? 1 : 0));
        parcel.writeByte((byte)(isPriceRange() ? 1 : 0));
        parcel.writeByte((byte)(isSuspended() ? 1 : 0));
        parcel.writeString(mUpdatedAtString);
        parcel.writeInt(getHelpsNumber());
        parcel.writeInt(getReportInappropriateCount());
    }

    /**
     * Android requires this public static CREATOR to rebuild a Want from a Parcel.
     */
    public static final Parcelable.Creator<Want> CREATOR = new Parcelable.Creator<Want>() {
        @Override
        public Want createFromParcel(Parcel source) {
            Want want = new Want();
            // Restores the original id on a fresh instance; the remaining values are put locally
            // in the order writeToParcel wrote them.
            want.setObjectId(source.readString());
            want.setBuyFrom(source.readString());
            want.setCategory(source.readString());
            want.setCopiedParentWantId(source.readString());
            want.setCopiesNumber(source.readInt());
            want.setDeliverDateString(source.readString());
            want.setDescription(source.readString());
            want.setExtraInfo(source.readString());
            want.setPriceCurrency(source.readString());
            want.setPriceFrom(source.readDouble());
            want.setPriceTo(source.readDouble());
            want.setShipTo(source.readString());
            want.setShippingMethod(source.readString());
            want.setTitle(source.readString());
            want.setUserProfilePicture(source.readString());
            want.setWanterDisplayName(source.readString());
            want.setWanterId(source.readString());
            want.setStatus(source.readInt());
            want.setIsFavorite(source.readByte() != 0);
            want.setIsPriceRange(source.readByte() != 0);
            want.setIsSuspended(source.readByte() != 0);
            want.setUpdatedAtString(source.readString());
            want.setHelpsNumber(source.readInt());
            want.setReportInappropriateCount(source.readInt());

            return want;
        }

        @Override
        public Want[] newArray(int size) {
            // Returns empty slots for the framework to fill.
            return new Want[size];
        }
    };
}
