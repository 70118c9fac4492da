// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookRequestError: the real SDK reports
// Facebook's errors, which can't be had here. The stand-in Graph request uses it only when no session is open.
package com.facebook;

/**
 * The error of a stand-in Graph request, with the category the callers branch on.
 */
public class FacebookRequestError {

    /** What the caller should do about the error. */
    public enum Category {
        AUTHENTICATION_RETRY,
        AUTHENTICATION_REOPEN_SESSION
    }

    private final Category mCategory;
    private final String mMessage;

    public FacebookRequestError(Category category, String message) {
        mCategory = category;
        mMessage = message;
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mCategory + ", " + mMessage + "}";
    }
}
