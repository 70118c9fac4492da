// Stand-in for the Microsoft Translator Java API enum com.memetix.mst.language.Language: the real library
// only talks to its maker's fixed servers, which can't be had here. This one names the languages the app
// translates into, with their translator codes.
package com.memetix.mst.language;

/**
 * A target language of a translation.
 */
public enum Language {
    ENGLISH("en"),
    JAPANESE("ja"),
    CHINESE_SIMPLIFIED("zh-CHS"),
    CHINESE_TRADITIONAL("zh-CHT");

    private final String mCode;

    Language(String code) {
        mCode = code;
    }

    /** The language's translator code, e.g. "ja". */
    @Override
    public String toString() {
        return mCode;
    }
}
