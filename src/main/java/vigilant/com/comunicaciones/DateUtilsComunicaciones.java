/*
 * Converts between timestamp strings and Joda DateTime values using fixed patterns: the database
 * form yyyy-MM-dd HH:mm:ss, a form with a literal T between date and time, and the short display
 * form dd/MM HH:mm. parseUTC and parseFromDotNet read the text as UTC, while parse uses the
 * default zone. format prints in the DateTime's own zone, while formatUTC and formatoComunicacion
 * convert to UTC or the device zone first.
 */
package vigilant.com.comunicaciones;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtilsComunicaciones {

    private static final String pattern = "yyyy-MM-dd HH:mm:ss";
    private static final String formatoComunicacion = "dd/MM HH:mm";
    private static final String patternDotNet = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String datepattern = "dd-MM-yyyy";
    private static final String hourpattern = "HH:mm:ss";


    /**
     * Devuelve una fecha a partir de un timestamp.
     */
    public static DateTime parseUTC(String timestamp) {
        LocalDateTime localDateTime = LocalDateTime.parse(timestamp, DateTimeFormat.forPattern(pattern));
        return localDateTime.toDateTime(DateTimeZone.UTC);
    }

    /**
     * Same pattern as parseUTC, but the wall-clock time is placed in the device's default zone.
     * The same string can therefore give a different instant than parseUTC.
     */
    public static DateTime parse(String timestamp) {
        LocalDateTime localDateTime = LocalDateTime.parse(timestamp, DateTimeFormat.forPattern(pattern));
        return localDateTime.toDateTime();
    }

    public static DateTime parseFromDotNet(String timestamp) {
        LocalDateTime localDateTime = LocalDateTime.parse(timestamp, DateTimeFormat.forPattern(patternDotNet));
        return localDateTime.toDateTime(DateTimeZone.UTC);
    }

    public static String formatoComunicacion(DateTime dateTime) {
        // Converts to the device zone before printing day/month hour:minute, dropping the year and
        // seconds. For example, a UTC instant on a device set to UTC+2 prints two hours later.
        return DateTimeFormat.forPattern(formatoComunicacion).withZone(DateTimeZone.getDefault()).print(dateTime);
    }

    public static String format(DateTime dateTime) {
        return DateTimeFormat.forPattern(pattern).print(dateTime);
    }

    public static String formatUTC(DateTime dateTime) {
        return DateTimeFormat.forPattern(pattern).withZoneUTC().print(dateTime);
    }

}
