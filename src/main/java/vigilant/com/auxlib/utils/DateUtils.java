/*
 * Converts between Date and text in the fixed patterns below, with one method per direction and
 * pattern. Parsing goes through SimpleDateFormat, which is lenient by default, so out-of-range
 * fields roll over instead of failing. Its parse(String) reads only as much of the text as the
 * pattern needs and ignores anything after it.
 */
package vigilant.com.auxlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Each call builds its own SimpleDateFormat because instances are not thread-safe. All of them but
 * formatUtc use the device's default time zone, and all the default locale.
 */
public class DateUtils {

    private static final String pattern = "yyyy-MM-dd HH:mm:ss";
    private static final String patternDotNet = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String dateShort = "yyyy-MM-dd";
    private static final String dateShortBarras = "dd/MM/yyyy";
    private static final String hourpattern = "HH:mm:ss";
    private static final String datepattern = "dd-MM-yyyy";
    private static final String formatoComunicacion="dd-MM HH:mm";

    public static Date parse(String fromText) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.parse(fromText);
    }

    public static String format(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(fromDate);
    }

    /**
     * Identical to parse, since the pattern and the default time zone are the same.
     */
    public static Date parseLocal(String fromText) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.parse(fromText);
    }

    /**
     * Same pattern as format, in UTC.
     */
    public static String formatUtc(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(fromDate);

    }

    public static String hourFormat(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(hourpattern);
        return sdf.format(fromDate);
    }
    public static String dateFormat(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(datepattern);
        return sdf.format(fromDate);
    }
    /**
     * The result has no year or seconds, so no method here can parse it back into a full Date.
     */
    public static String formatoComunicacion(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(formatoComunicacion);
        return sdf.format(fromDate);
    }

    /**
     * Reads ISO-style text with a literal T between date and time and no fraction or offset. Text
     * that carries them still parses, because the tail after the seconds is ignored.
     */
    public static Date parseFromDotNet(String fromText) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(patternDotNet);
        return sdf.parse(fromText);
    }
    /**
     * Gives midnight, local time, of the day. A full yyyy-MM-dd HH:mm:ss string still parses here,
     * and its time part is dropped.
     */
    public static Date parseShort(String fromText) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateShort);
        return sdf.parse(fromText);
    }
    public static String formatShort(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateShort);
        return sdf.format(fromDate);
    }
    public static String formatShortBarras(Date fromDate) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateShortBarras);
        return sdf.format(fromDate);
    }

    /**
     * Reorders the slash-separated parts without checking them, so DD/MM/YYYY becomes YYYY-MM-DD.
     * Input with fewer than two slashes throws ArrayIndexOutOfBoundsException.
     */
    public static String calendarioToMYSQL(String fromCal){//dd/MM/yyyy
        String[] partes=fromCal.split("/");
        return partes[2]+"-"+partes[1]+"-"+partes[0];
    }
}
