// Stand-in for com.parse.ParseFacebookUtils (Parse's Facebook SDK 3 utilities): the real one signs in
// through Facebook, which can't be had here. This one signs in to the backend with a stand-in Facebook
// account, through ParseUser.logInWithInBackground("facebook", authData); the backend accepts any
// facebook authData that has an id.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

/**
 * Facebook log-in and linking of ParseUsers for a stand-in Facebook account. The account's id is
 * {@link #DEFAULT_USER_ID} unless a test sets another with {@link #setUserId(String)}; its access token
 * is made from the id. After a log-in or link, {@link #getSession()} is an open session of that account.
 */
public final class ParseFacebookUtils {
    public static final String DEFAULT_USER_ID = "100000000000001";
    private static final String AUTH_TYPE = "facebook";

    private static String sUserId = DEFAULT_USER_ID;
    private static Session sSession;

    private ParseFacebookUtils() {
    }

    /** Test hook: the Facebook id of the stand-in account the next log-in or link uses (null = default). */
    public static void setUserId(String userId) {
        sUserId = userId != null ? userId : DEFAULT_USER_ID;
    }

    /** Signs in to the backend as the stand-in account; the callback runs on the main thread. */
    public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
        final Session session = new Session(sUserId, "stand-in-facebook-token-" + sUserId);
        ParseUser.logInWithInBackground(AUTH_TYPE, authData(session))
                .continueWith(new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> task) {
                        ParseUser user = task.isFaulted() ? null : task.getResult();
                        if (user != null) {
                            sSession = session;
                        }
                        if (callback != null) {
                            callback.done(user, parseException(task.getError()));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /** Links the stand-in account to {@code user} and saves it; the callback runs on the main thread. */
    public static void link(ParseUser user, Activity activity, final SaveCallback callback) {
        final Session session = new Session(sUserId, "stand-in-facebook-token-" + sUserId);
        user.linkWithInBackground(AUTH_TYPE, authData(session))
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        if (!task.isFaulted()) {
                            sSession = session;
                        }
                        if (callback != null) {
                            callback.done(parseException(task.getError()));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked(AUTH_TYPE);
    }

    /** The session of the last log-in or link, or null before one. */
    public static Session getSession() {
        return sSession;
    }

    /** Nothing to finish: the stand-in log-in starts no Facebook activity. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    private static Map<String, String> authData(Session session) {
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", session.getUserId());
        authData.put("access_token", session.getAccessToken());
        return authData;
    }

    private static ParseException parseException(Exception error) {
        if (error == null || error instanceof ParseException) {
            return (ParseException) error;
        }
        return new ParseException(error);
    }
}
