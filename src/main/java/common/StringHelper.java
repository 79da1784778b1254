package common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the report and history screens. Dates are "yyyy-MM-dd"; callers append
 * " 00:00:00" or " 23:59:59" before sending them. CalendarView returns dates in the same form.
 */
public class StringHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The date that many days from today (negative for past days), as "yyyy-MM-dd".
     */
    public static String dateFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * True when both texts are dates and start is on or before end.
     */
    public static boolean isValidRange(String start, String end) {
        if (start == null || end == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        try {
            Date startDate = format.parse(start.trim());
            Date endDate = format.parse(end.trim());
            return !startDate.after(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
