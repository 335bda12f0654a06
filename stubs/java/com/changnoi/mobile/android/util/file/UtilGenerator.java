// Stand-in for changnoi's UtilGenerator: formats a time in milliseconds with a date pattern.
package com.changnoi.mobile.android.util.file;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilGenerator {
    public static String millisec2Date(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
