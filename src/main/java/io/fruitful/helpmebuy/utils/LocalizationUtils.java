/*
 * Switches the app's resource locale and translates strings from key-value asset files. The
 * language name comes from the app preference and defaults to "English" when none is set. It maps
 * to a Locale for the resource configuration and selects one of three static maps for lookups.
 * Each map stays null until its loader has parsed its asset file, so the loaders must run before
 * localize or reverseLocalize is used with that language. For English, or when a translation is
 * missing, the lookups return their input unchanged.
 */
package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import io.fruitful.helpmebuy.HMBApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizationUtils {
    /**
     * Each map is null until its loader runs, and a loader replaces its map completely rather than
     * merging into it.
     */
    static public HashMap<String, String> zhCNMap;
    static public HashMap<String, String> zhTWMap;
    static public HashMap<String, String> jaMap;

    static public void updateLanguage(Context context) {
        String language = HMBApplication.getInstance().getHMBPref().getAppLanguage();
        if (language == null) {
            language = "English";
        }
        setLanguage(language, context);
    }

    /**
     * Writes the locale into the resources' own Configuration and applies it with
     * updateConfiguration, so strings read later from these resources use the new locale.
     */
    static public void setLanguage(String language, Context context) {
        Locale locale = localeFromLanguage(language);
        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Case-insensitive match on four names; any other name gives English. A null name throws a
     * NullPointerException because equalsIgnoreCase is called on it.
     */
    static public Locale localeFromLanguage(String language) {
        if (language.equalsIgnoreCase("English"))
            return Locale.ENGLISH;
        if (language.equalsIgnoreCase("Japanese"))
            return Locale.JAPANESE;
        if (language.equalsIgnoreCase("Simplified Chinese"))
            return Locale.SIMPLIFIED_CHINESE;
        if (language.equalsIgnoreCase("Traditional Chinese"))
            return Locale.TRADITIONAL_CHINESE;
        return Locale.ENGLISH;
    }

    // load Simplified Chinese resource
    static public void loadLocalizationStringsZhCN(Context context) throws Exception {
        // The map is replaced before the asset is opened, so a failed open leaves an empty map
        // rather than the previously loaded one.
        zhCNMap = new HashMap<String, String>();

        InputStream in = context.getAssets().open("data/zh-rCN.strings");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
        String line;
        do {
            line = reader.readLine();
            if (line != null) {
                // Only lines starting with a double quote are parsed, so other lines are skipped.
                // A repeated key keeps the last value read.
                if (line.startsWith("\"")) {
                    int index = line.indexOf("=");
                    // This assumes the form "key" = "value"; with one space on each side of '='.
                    // Example: "Hello" = "Hi"; has '=' at index 8, so the key is substring(1, 6) =
                    // Hello and the value is substring(11, 13) = Hi.
                    String key = line.substring(1, index - 2);
                    String value = line.substring(index + 3, line.length() - 2);
                    zhCNMap.put(key, value);
                }
            }
        } while (line != null);
        } finally {
            // Closing the reader also closes the asset stream, even when parsing throws.
            reader.close();
        }
    }

    // load Traditional Chinese resource
    static public void loadLocalizationStringsZhTW(Context context) throws Exception {
        // Same parsing as the Simplified Chinese loader, applied to the Traditional Chinese asset.
        zhTWMap = new HashMap<String, String>();

        InputStream in = context.getAssets().open("data/zh-rTW.strings");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
        String line;
        do {
            line = reader.readLine();
            if (line != null) {
                if (line.startsWith("\"")) {
                    int index = line.indexOf("=");
                    String key = line.substring(1, index - 2);
                    String value = line.substring(index + 3, line.length() - 2);
                    zhTWMap.put(key, value);
                }
            }
        } while (line != null);
        } finally {
            reader.close();
        }
    }

    // load Japanese resource
    static public void loadLocalizationStringsJa(Context context) throws Exception {
        // Same parsing again, filling the Japanese map.
        jaMap = new HashMap<String, String>();

        InputStream in = context.getAssets().open("data/ja.strings");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
        String line;
        do {
            line = reader.readLine();
            if (line != null) {
                if (line.startsWith("\"")) {
                    int index = line.indexOf("=");
                    String key = line.substring(1, index - 2);
                    String value = line.substring(index + 3, line.length() - 2);
                    jaMap.put(key, value);
                }
            }
        } while (line != null);
        } finally {
            reader.close();
        }
    }

    /**
     * Looks the string up as a key in the current language's map. English or any other name skips
     * the lookup. A Chinese or Japanese language whose map has not been loaded throws a
     * NullPointerException.
     */
    static public String localize(String string) {
        String language = HMBApplication.getInstance().getHMBPref().getAppLanguage();
        if (language == null) {
            language = "English";
        }
        String localizedString = null;
        if (language.equalsIgnoreCase("Simplified Chinese"))
            localizedString = zhCNMap.get(string);
        else if (language.equalsIgnoreCase("Traditional Chinese"))
            localizedString = zhTWMap.get(string);
        else if (language.equalsIgnoreCase("Japanese"))
            localizedString = jaMap.get(string);

        return localizedString != null ? localizedString : string;
    }

    /**
     * Inverse of localize: it scans the map for an entry whose value equals the string. When
     * several keys share that value, HashMap iteration order decides which one is returned.
     */
    static public String reverseLocalize(String string) {
        String language = HMBApplication.getInstance().getHMBPref().getAppLanguage();
        if (language == null) {
            language = "English";
        }
        String localizedString = null;
        if (language.equalsIgnoreCase("Simplified Chinese"))
            localizedString = getKeyByValue(zhCNMap, string);
        else if (language.equalsIgnoreCase("Traditional Chinese"))
            localizedString = getKeyByValue(zhTWMap, string);
        else if (language.equalsIgnoreCase("Japanese"))
            localizedString = getKeyByValue(jaMap, string);

        return localizedString != null ? localizedString : string;
    }

    /**
     * Splits on ", ", localizes each item and joins the items back together. For example, "Red,
     * Blue" becomes the two translations joined by ", ". An empty string yields one empty item and
     * comes back as "".
     */
    static public String localizeList(String string) {
        String[] strings = string.split(", ");
        StringBuffer sb = new StringBuffer();
        for (String s:strings) {
            sb.append(localize(s));
            sb.append(", ");
        }
        // Removes the ", " appended after the last item.
        sb.delete(sb.length()-2, sb.length());
        return sb.toString();
    }

    static public String reverseLocalizeList(String string) {
        String[] strings = string.split(", ");
        StringBuffer sb = new StringBuffer();
        for (String s:strings) {
            sb.append(reverseLocalize(s));
            sb.append(", ");
        }
        sb.delete(sb.length()-2, sb.length());
        return sb.toString();
    }

    /**
     * Linear scan of all entries that returns null when nothing matches. A null value throws a
     * NullPointerException because equals is called on it.
     */
    static public <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
