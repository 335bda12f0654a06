// Stand-in for the Facebook SDK's AuthorizationClient: the login stand-in has no web view, so the switch does nothing.
package com.facebook;

public class AuthorizationClient {
    public static void setForceLoginWebview(boolean force) {
    }
}
