/*
 * Turns three-letter currency codes into "CODE - Name" labels. A static table, filled once when
 * the class is initialised, holds the labels, and lookups only read it. Nothing adds entries after
 * initialisation.
 */
package io.fruitful.helpmebuy.utils;

import java.util.HashMap;

public class CurrencyUtils {

    /**
     * Filled by the static initialiser before any method of the class can run. It holds 25
     * entries.
     */
    private static HashMap<String, String> mHashMapCurrency;

    static {
        initCurrency();
    }

    private static void initCurrency() {

        mHashMapCurrency = new HashMap<String, String>();

        mHashMapCurrency.put("USD", "USD - US Dollar");
        mHashMapCurrency.put("TRY", "TRY - Turkish Lira");
        mHashMapCurrency.put("THB", "THB - Thai Baht");
        mHashMapCurrency.put("TWD", "TWD - Taiwan New Dollar");
        mHashMapCurrency.put("CHF", "CHF - Swiss Franc");
        mHashMapCurrency.put("SEK", "SEK - Swedish Krona");
        mHashMapCurrency.put("SGD", "SGD - Singapore Dollar");
        mHashMapCurrency.put("RUB", "RUB - Russian Ruble");
        mHashMapCurrency.put("GBP", "GBP - Pound Sterling");
        mHashMapCurrency.put("PLN", "PLN - Polish Zloty");
        mHashMapCurrency.put("PHP", "PHP - Philippine Peso");
        mHashMapCurrency.put("NZD", "NZD - New Zealand Dollar");
        mHashMapCurrency.put("NOK", "NOK - Norwegian Krone");
        mHashMapCurrency.put("MXN", "MXN - Mexican Peso");
        mHashMapCurrency.put("MYR", "MYR - Malaysian Ringgit");
        mHashMapCurrency.put("JPY", "JPY - Japanese Yen");
        mHashMapCurrency.put("ILS", "ILS - Israeli New Sheqel");
        mHashMapCurrency.put("HUF", "HUF - Hungarian Forint");
        mHashMapCurrency.put("HKD", "HKD - Hong Kong Dollar");
        mHashMapCurrency.put("EUR", "EUR - Euro");
        mHashMapCurrency.put("DKK", "DKK - Danish Krone");
        mHashMapCurrency.put("CZK", "CZK - Czech Koruna");
        mHashMapCurrency.put("CAD", "CAD - Canadian Dollar");
        mHashMapCurrency.put("BRL", "BRL - Brazilian Real");
        mHashMapCurrency.put("AUD", "AUD - Australian Dollar");
    }

    /**
     * get fullNameCurrency
     */
    public static String getFullNameCurrency(String nameShortCurrency) {
        // Exact, case-sensitive key match. For example, "EUR" gives "EUR - Euro", while "eur", an
        // unlisted code or null gives null, so callers must handle null.
        String result = mHashMapCurrency.get(nameShortCurrency);
        return result;
    }
}
