// Stand-in for the Microsoft Translator Java API class com.memetix.mst.translate.Translate: the real library
// only talks to its maker's fixed servers, which can't be had here. This one returns the text marked with
// the target language, e.g. "[ja] text".
package com.memetix.mst.translate;

import com.memetix.mst.language.Language;

/**
 * Translation that marks the text with the target language's code instead of translating it.
 */
public final class Translate {

    private Translate() {
    }

    /** Accepted and not used: the stand-in signs in nowhere. */
    public static void setClientId(String clientId) {
    }

    /** Accepted and not used: the stand-in signs in nowhere. */
    public static void setClientSecret(String clientSecret) {
    }

    public static String execute(String text, Language to) throws Exception {
        return "[" + to + "] " + text;
    }
}
