package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Stored in the Parse class "ShippingMethod" (seed data, read only). The check flag is held only in this
 * object and marks the entry as picked in a list.
 */
@ParseClassName("ShippingMethod")
public class ShippingMethod extends ParseObject {
    private boolean mIsCheck;

    public ShippingMethod() {
    }

    public ShippingMethod(String value, boolean isCheck) {
        setValue(value);
        mIsCheck = isCheck;
    }

    public String getValue() {return getString("value");}
    public void setValue(String value) { put("value", value); }

    public boolean isCheck() {return mIsCheck;}
    public void setCheck(boolean isCheck) { mIsCheck = isCheck; }
}
