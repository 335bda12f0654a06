// Stand-in for the Facebook SDK's LoggingBehavior: the switch Settings takes (the sign-in stand-in logs no tokens).
package com.facebook;

public enum LoggingBehavior {
    /**
     * The only value here; the SDK's enum has several.
     */
    INCLUDE_ACCESS_TOKENS
}
