// Stand-in for the platform that hosts this bundle: date helpers.
package com.dallera.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** "yyyy-MM-dd HH:mm:ss"; null gives the current time. */
    public static String dateTimeToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date == null ? new Date() : date);
    }
}
