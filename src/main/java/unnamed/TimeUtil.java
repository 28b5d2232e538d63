/*
 * Formats a time in the default time zone, padding the day, month, hour, minute and second to two
 * digits.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {

    /**
     * "dd.mm.yyyy hh:mm:ss" for a time in milliseconds, or for now when it is -1.
     */
    public static String format(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time == -1L ? System.currentTimeMillis() : time));
        // Calendar.MONTH starts at 0, hence the +1. two turns 7 into "07" and leaves 12 as it is.
        return two(c.get(Calendar.DAY_OF_MONTH)) + "." + two(c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR) + " "
                + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND));
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
