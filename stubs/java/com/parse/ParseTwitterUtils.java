// Stand-in for com.parse.ParseTwitterUtils (Parse's Twitter utilities): the real one signs in through
// Twitter's OAuth pages, which can't be had here. This one signs in to the backend with a stand-in Twitter
// account, through ParseUser.logInWithInBackground("twitter", authData); the backend accepts any twitter
// authData that has an id.
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

/**
 * Twitter log-in and linking of ParseUsers for a stand-in Twitter account. The account's id is
 * {@link #DEFAULT_USER_ID} unless a test sets another with {@link #setUserId(String)}; its screen name and
 * tokens are made from the id. {@link #getTwitter()} holds the stand-in consumer key/secret, and the
 * account's tokens and screen name once a log-in or link has succeeded.
 */
public final class ParseTwitterUtils {
    public static final String DEFAULT_USER_ID = "2000000001";
    private static final String AUTH_TYPE = "twitter";

    private static String sUserId = DEFAULT_USER_ID;
    private static final Twitter sTwitter = new Twitter("stand-in-consumer-key", "stand-in-consumer-secret");

    private ParseTwitterUtils() {
    }

    /** Test hook: the Twitter id of the stand-in account the next log-in or link uses (null = default). */
    public static void setUserId(String userId) {
        sUserId = userId != null ? userId : DEFAULT_USER_ID;
    }

    public static Twitter getTwitter() {
        return sTwitter;
    }

    /** Signs in to the backend as the stand-in account; the callback runs on the main thread. */
    public static void logIn(Context context, final LogInCallback callback) {
        final String userId = sUserId;
        ParseUser.logInWithInBackground(AUTH_TYPE, authData(userId))
                .continueWith(new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> task) {
                        ParseUser user = task.isFaulted() ? null : task.getResult();
                        if (user != null) {
                            authorize(userId);
                        }
                        if (callback != null) {
                            callback.done(user, parseException(task.getError()));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /** Links the stand-in account to {@code user} and saves it; the callback runs on the main thread. */
    public static void link(ParseUser user, Context context, final SaveCallback callback) {
        final String userId = sUserId;
        user.linkWithInBackground(AUTH_TYPE, authData(userId))
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        if (!task.isFaulted()) {
                            authorize(userId);
                        }
                        if (callback != null) {
                            callback.done(parseException(task.getError()));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /** Puts the account's screen name and tokens in the shared Twitter. */
    private static void authorize(String userId) {
        sTwitter.setScreenName(screenName(userId));
        sTwitter.setAuthToken(authToken(userId));
        sTwitter.setAuthTokenSecret(authTokenSecret(userId));
    }

    private static Map<String, String> authData(String userId) {
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", userId);
        authData.put("screen_name", screenName(userId));
        authData.put("consumer_key", sTwitter.getConsumerKey());
        authData.put("consumer_secret", sTwitter.getConsumerSecret());
        authData.put("auth_token", authToken(userId));
        authData.put("auth_token_secret", authTokenSecret(userId));
        return authData;
    }

    private static String screenName(String userId) {
        return "twitter_user_" + userId;
    }

    private static String authToken(String userId) {
        return userId + "-stand-in-token";
    }

    private static String authTokenSecret(String userId) {
        return "stand-in-token-secret-" + userId;
    }

    private static ParseException parseException(Exception error) {
        if (error == null || error instanceof ParseException) {
            return (ParseException) error;
        }
        return new ParseException(error);
    }
}
