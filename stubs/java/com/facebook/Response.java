// Stand-in for the Facebook Android SDK 3 class com.facebook.Response: the real SDK answers Graph requests
// from Facebook, which can't be had here. This one carries the error of a stand-in request, if any.
package com.facebook;

/**
 * What a stand-in Graph request answers besides its data: the error, or null when it succeeded.
 */
public class Response {
    private final FacebookRequestError mError;

    public Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
