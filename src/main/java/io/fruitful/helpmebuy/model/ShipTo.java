/*
 * Pairs a Country with a free-text extra-info string as a plain mutable holder; it is neither a
 * Parse object nor parcelable.
 */
package io.fruitful.helpmebuy.model;

public class ShipTo {
    private Country mCountry;
    private String mExtraInfo;

    public Country getmCountry() {
        return mCountry;
    }

    public void setmCountry(Country mCountry) {
        this.mCountry = mCountry;
    }

    public String getmExtraInfo() {
        return mExtraInfo;
    }

    public void setmExtraInfo(String mExtraInfo) {
        this.mExtraInfo = mExtraInfo;
    }
}
