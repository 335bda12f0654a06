// Stand-in for the Facebook SDK's Settings: the sign-in stand-in never logs tokens, so logging switches change nothing.
package com.facebook;

public final class Settings {
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
