// Stand-in for the Facebook SDK's AuthorizationClient: the login stand-in has no web view, so the switch is only kept.
package com.facebook;

public class AuthorizationClient {
    static boolean forceLoginWebview;

    public static void setForceLoginWebview(boolean force) {
        forceLoginWebview = force;
    }
}
