/*
 * Maps the UserPreference Parse class to typed accessors, each reading or writing one named key on
 * the underlying ParseObject. Values live in the object's key map until they are saved through the
 * Parse SDK. getQuery starts a typed query over stored preferences.
 */
package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The annotation's name must match the server-side class name, or queries and saves target a
 * different Parse class.
 */
@ParseClassName("UserPreference")
public class UserPreference extends ParseObject {

    public void setBuyFrom(String buyFrom){
        put("buyFrom",buyFrom);
    }

    public String getBuyFrom(){
        return getString("buyFrom");
    }

    public void setCategory(String category){
        put("category",category);
    }

    public String getCategory(){
        return getString("category");
    }

    public void setDeliveryPeriod(String deliveryPeriod){
        put("deliveryPeriod",deliveryPeriod);
    }

    public String getDeliveryPeriod(){
        return getString("deliveryPeriod");
    }

    public void setLanguage(String language){
        put("language",language);
    }

    public String getLanguage(){
        return getString("language");
    }

    public void setMaxHelperPerWant(int maxHelperPerWant){
        put("maxHelperPerWant",maxHelperPerWant);
    }

    /**
     * getInt yields 0 when the key is unset, so an unset limit reads the same as a limit of zero.
     */
    public int getMaxHelperPerWant(){
        return getInt("maxHelperPerWant");
    }

    public void setMinHelperRating(int minHelperRating){
        put("minHelperRating",minHelperRating);
    }

    public int getMinHelperRating(){
        return getInt("minHelperRating");
    }

    public void setShipTo(String shipTo){
        put("shipTo",shipTo);
    }

    /**
     * Reads the same shipTo key that setShipTo writes.
     */
    public String getShipto(){
        return getString("shipTo");
    }

    public void setShippingMethod(String shippingMethod){
        put("shippingMethod",shippingMethod);
    }

    public String getShippingMethod(){
        return getString("shippingMethod");
    }

    public void setUserId(String userId){
        put("userId",userId);
    }

    public String getUserId(){
        return getString("userId");
    }

    public void setExtraInfo(String extraInfo){
        put("extraInfo",extraInfo);
    }

    public String getExtraInfo(){
        return getString("extraInfo");
    }

    /**
     * Each call returns a fresh query that the caller can constrain before running it.
     */
    public static ParseQuery<UserPreference> getQuery() {
        return ParseQuery.getQuery(UserPreference.class);
    }
}
