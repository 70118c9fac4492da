/*
 * Checks that switching the app language in HMBPref changes the context's locale through
 * LocalizationUtils.updateLanguage, and changes the values that localize, localizeList and
 * reverseLocalize give.
 */
package io.fruitful.helpmebuy.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;

public class LocalizationUtilsTest extends BackendTest {

    @Test
    public void switchingLanguageLocalizesPickerValuesAndTheLocale() {
        Context context = RuntimeEnvironment.getApplication();
        HMBApplication.getInstance().getHMBPref().createAppLanguage("Japanese");
        LocalizationUtils.updateLanguage(context);

        assertEquals(Locale.JAPANESE, context.getResources().getConfiguration().locale);
        // localizeList converts each comma-separated name and keeps the ", " between them.
        assertEquals("日本, 香港", LocalizationUtils.localizeList("Japan, Hong Kong"));
        assertEquals("Hong Kong", LocalizationUtils.reverseLocalize("香港"));
        // A name with no known translation comes back unchanged.
        assertEquals("Atlantis", LocalizationUtils.localize("Atlantis"));

        // There is no updateLanguage call before localize here, so localize follows the language
        // stored in HMBPref.
        HMBApplication.getInstance().getHMBPref().createAppLanguage("Traditional Chinese");
        assertEquals("台灣", LocalizationUtils.localize("Taiwan"));

        // Switching back to English needs updateLanguage again before the locale reads as English.
        HMBApplication.getInstance().getHMBPref().createAppLanguage("English");
        LocalizationUtils.updateLanguage(context);
        assertEquals(Locale.ENGLISH, context.getResources().getConfiguration().locale);
        assertEquals("Japan", LocalizationUtils.localize("Japan"));
    }
}
