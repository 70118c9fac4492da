/*
 * Maps the Parse class ProductItem, one line of a purchase order, with a product name, a quantity
 * and a unit price, plus its order's id under the key purchaseOrderId.
 */
package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("ProductItem")
public class ProductItem extends ParseObject {
    /**
     * unitPrice arrives as a long and widens to double in setUnitPrice, so getUnitPrice returns
     * 1500.0 for 1500. The order id is not set here.
     */
    public ProductItem(String productName, int quantity, long unitPrice) {
        setProducName(productName);
        setQuantity(quantity);
        setUnitPrice(unitPrice);}

    public String getProducName() { return getString("productName"); }
    public void setProducName(String mValue) { put("productName", mValue); }

    public String getPurchaseOderId() { return getString("purchaseOrderId"); }
    public void setPurchaseOderId(String mValue) { put("purchaseOrderId", mValue); }

    public int getQuantity() { return getInt("quantity"); }
    public void setQuantity(int mValue) { put("quantity", mValue); }

    public double getUnitPrice() { return getDouble("unitPrice"); }
    public void setUnitPrice(double mValue) { put("unitPrice", mValue); }

    public ProductItem(){

    }

    public static ParseQuery<ProductItem> getQuery(){
        return ParseQuery.getQuery(ProductItem.class);
    }
}
