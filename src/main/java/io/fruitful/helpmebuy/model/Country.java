package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Stored in the Parse class "Country" (seed data, read only). The check flag is held only in this
 * object and marks the entry as picked in a list.
 */
@ParseClassName("Country")
public class Country extends ParseObject {
    private boolean mIsCheck;

    public Country() {
    }

    public Country(String value, boolean isCheck) {
        setValue(value);
        mIsCheck = isCheck;
    }

    public String getValue() {return getString("value");}
    public void setValue(String value) { put("value", value); }

    public boolean isIsCheck() {return mIsCheck;}
    public void setIsCheck(boolean isCheck) { mIsCheck = isCheck; }
}
