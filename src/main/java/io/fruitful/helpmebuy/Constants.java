package io.fruitful.helpmebuy;

import io.fruitful.helpmebuy.model.Currency;

/**
 * What a reset Quick Want form starts from besides the user's MyPrefs defaults: prices in US
 * dollars.
 */
public final class Constants {
    public static final Currency INIT_CURRENCE = new Currency("USD", true);
}
