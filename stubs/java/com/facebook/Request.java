// Stand-in for the Facebook Android SDK 3 class com.facebook.Request: the real SDK sends Graph API requests
// to Facebook, which can't be had here. Only the "me" request is stood in for: it answers the stand-in
// user of the session's account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A Graph "me" request on a session. {@link #executeAsync()} answers on the main looper with a user built
 * from the session's account id, or with an error when there is no session.
 */
public class Request {

    /** Receives the answer of a "me" request. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                }
                if (mSession == null) {
                    mCallback.onCompleted(null, new Response(new FacebookRequestError(
                            FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "no open session")));
                } else {
                    mCallback.onCompleted(meOf(mSession.getUserId()), new Response(null));
                }
            }
        });
    }

    /** The stand-in user of account {@code id}; its e-mail is unique per id. */
    private static GraphUser meOf(String id) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", id);
        properties.put("name", "Facebook User");
        properties.put("first_name", "Facebook");
        properties.put("last_name", "User");
        properties.put("link", "https://www.facebook.com/" + id);
        properties.put("email", "facebook." + id + "@example.com");
        properties.put("verified", Boolean.TRUE);
        return new GraphUser(properties);
    }
}
