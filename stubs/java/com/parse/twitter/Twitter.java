// Stand-in for com.parse.twitter.Twitter (Parse's Twitter credentials holder): the real one is filled by
// an OAuth sign-in at Twitter, which can't be had here. This one holds the stand-in account's tokens.
package com.parse.twitter;

/**
 * The consumer key/secret and, after a log-in, the user's OAuth token/secret and screen name: what a
 * twitter4j client needs to post as the user.
 */
public class Twitter {
    private final String mConsumerKey;
    private final String mConsumerSecret;
    private String mAuthToken;
    private String mAuthTokenSecret;
    private String mScreenName;

    public Twitter(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public String getAuthTokenSecret() {
        return mAuthTokenSecret;
    }

    public void setAuthTokenSecret(String authTokenSecret) {
        mAuthTokenSecret = authTokenSecret;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }
}
