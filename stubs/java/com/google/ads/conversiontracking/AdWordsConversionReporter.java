// Stand-in for the Google AdWords conversion tracking SDK class
// com.google.ads.conversiontracking.AdWordsConversionReporter: the real one reports installs to Google's
// ad servers, which can't be had here. This one reports nothing.
package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Conversion reporting that does nothing.
 */
public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable) {
    }
}
