// Stand-in for the Facebook Android SDK 3 class com.facebook.Session: the real SDK opens a session with
// Facebook, which can't be had here. This one is a plain open session for the stand-in account.
package com.facebook;

/**
 * An open session of the stand-in Facebook account that com.parse.ParseFacebookUtils signs in with.
 */
public class Session {
    private final String mUserId;
    private final String mAccessToken;

    public Session(String userId, String accessToken) {
        mUserId = userId;
        mAccessToken = accessToken;
    }

    /** The Facebook id of the account the session belongs to. */
    public String getUserId() {
        return mUserId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
