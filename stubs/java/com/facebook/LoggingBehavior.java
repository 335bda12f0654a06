// Stand-in for the Facebook SDK's LoggingBehavior: what the sign-in stand-in may write to the log.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
