/*
 * Returns year times 365 plus the current day of the year from the default Calendar; year 10, day
 * 5 gives 3655.
 */
package com.fenrevia.utils.functions;

import java.util.Calendar;

public class DayOfCentury {
    public static final int getDayOfCentury() {
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return (year * 365) + day;
    }
}
