package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Stored in the Parse class "Category" (seed data, read only). The check flag is held only in this
 * object and marks the entry as picked in a list.
 */
@ParseClassName("Category")
public class Category extends ParseObject {
    private boolean mIsCheck;

    public Category() {
    }

    public Category(String value, boolean isCheck) {
        setValue(value);
        mIsCheck = isCheck;
    }

    public Category(String objectId, String value) {
        setObjectId(objectId);
        setValue(value);
    }

    public String getValue() {return getString("value");}
    public void setValue(String value) { put("value", value); }

    public boolean isIsCheck() {return mIsCheck;}
    public void setIsCheck(boolean isCheck) { mIsCheck = isCheck; }

    public static ParseQuery<Category> getQuery() {
        return ParseQuery.getQuery(Category.class);
    }
}
