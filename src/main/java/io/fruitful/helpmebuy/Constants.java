package io.fruitful.helpmebuy;

import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.model.ShippingMethod;

/**
 * What a reset Quick Want form starts from: prices in US dollars, nothing else picked.
 */
public final class Constants {
    public static final Country INIT_COUNTRY = null;
    public static final Currency INIT_CURRENCE = new Currency("USD", true);
    public static final Category INIT_CATEGORY = null;
    public static final ShippingMethod INIT_SHIPPING_METHOD = null;
}
