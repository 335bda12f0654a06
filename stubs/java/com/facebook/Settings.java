// Stand-in for the Facebook SDK's Settings: the logging switches of the sign-in stand-in.
package com.facebook;

import java.util.EnumSet;

public final class Settings {
    private static final EnumSet<LoggingBehavior> behaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        behaviors.add(behavior);
    }

    static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return behaviors.contains(behavior);
    }
}
