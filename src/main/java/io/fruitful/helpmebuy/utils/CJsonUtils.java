/*
 * Declares a class whose only member is a private logging tag constant.
 */
package io.fruitful.helpmebuy.utils;

public class CJsonUtils {
    private static final String TAG = "CJsonUtils";
}
