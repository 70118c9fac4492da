package com.parse;

/**
 * Test-only access to Parse's package-private reset: Robolectric keeps static state between
 * tests, and Parse refuses a second initialize.
 */
public final class ParseTestHelper {
    public static void destroy() {
        Parse.destroy();
    }
}
