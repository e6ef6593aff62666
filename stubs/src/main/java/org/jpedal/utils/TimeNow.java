/*
 * Stand-in for the old JPedal API (org.jpedal.utils.TimeNow), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * current time as text
 */
public class TimeNow {

    /**
     * the time now as "yyyy-MM-dd HH:mm:ss" (local time)
     */
    public static String getTimeNow() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }
}
