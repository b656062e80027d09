package com.fennetro.quran.FaresAbbad;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the dates found in feeds: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT", weekday optional,
 * two- or four-digit year, zone as name or offset) and ISO 8601 ("2003-06-10" or
 * "2003-06-10T04:00:00Z"). Dates without a zone are taken as local time.
 */
public final class DateParser {
    /**
     * Group numbers are relied on by parseIso8601: 1-3 date, 4-5 hour and minute, 6 seconds, 7
     * fraction, 8 zone.
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?)?");
    // Tried in order; the weekday is removed before these are used.
    private static final String[] RFC_822_ZONED = {"d MMM yy HH:mm:ss z", "d MMM yy HH:mm z"};
    /**
     * Only tried after the zoned patterns fail. In non-lenient parsing "yy" still takes a
     * four-digit year literally, while two-digit years are placed within 80 years before and 20
     * after now.
     */
    private static final String[] RFC_822_LOCAL = {"d MMM yy HH:mm:ss", "d MMM yy HH:mm", "d MMM yy"};

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is null, empty or in neither format.
     */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        final Matcher iso = ISO_8601.matcher(trimmed);
        // matches() needs the whole text, so an RFC 822 text never reaches parseIso8601.
        if (iso.matches()) {
            return parseIso8601(iso);
        }
        return parseRfc822(trimmed);
    }

    private static Date parseIso8601(final Matcher m) {
        final String zone = m.group(8);
        final Calendar calendar = Calendar.getInstance(zone != null ? toTimeZone(zone) : TimeZone.getDefault(), Locale.US);
        // Without clear(), unset fields such as seconds and milliseconds would keep the current
        // time's values.
        calendar.clear();
        // Non-lenient, so month 13 or 30 February throws in getTime() instead of rolling over into
        // the next month.
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        // Calendar months are 0-based: "06" becomes 5.
        calendar.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            if (m.group(6) != null) {
                calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
            }
            if (m.group(7) != null) {
                // Only the first three fraction digits matter at millisecond precision.
                final String fraction = (m.group(7) + "00").substring(0, 3);
                // E.g. ".5" gives 500 ms and ".123456" gives 123 ms.
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            }
        }
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            // Out-of-range fields, e.g. month 13.
            return null;
        }
    }

    // "Z" or an offset such as "+02", "+0200" or "+02:00".
    private static TimeZone toTimeZone(final String zone) {
        if ("Z".equals(zone)) {
            return TimeZone.getTimeZone("GMT");
        }
        // Example: "+0530" gives digits "0530" and "GMT+05:30"; "+02" gives "GMT+02:00".
        final String digits = zone.substring(1).replace(":", "");
        final String minutes = digits.length() > 2 ? digits.substring(2) : "00";
        return TimeZone.getTimeZone("GMT" + zone.charAt(0) + digits.substring(0, 2) + ":" + minutes);
    }

    private static Date parseRfc822(final String text) {
        String value = text
                .replaceAll("\\([^)]*\\)", " ")          // comments such as "(EST)"
                .replaceFirst("^[A-Za-z]+\\s*(,\\s*|\\s+)", "") // optional weekday
                .replaceAll("\\s+", " ")
                .trim();
        // Zone names SimpleDateFormat does not know: "UT" and the single-letter "Z".
        value = value.replaceFirst(" (UT|Z)$", " GMT");
        for (final String pattern : RFC_822_ZONED) {
            // The zone in the text decides the instant; "z" also accepts offsets such as "-0800",
            // and GMT is only the formatter's own zone.
            final Date date = parseExactly(value, pattern, TimeZone.getTimeZone("GMT"));
            if (date != null) {
                return date;
            }
        }
        for (final String pattern : RFC_822_LOCAL) {
            // Zoneless dates are read in the device's default zone.
            final Date date = parseExactly(value, pattern, TimeZone.getDefault());
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    // Null unless the whole text matches; SimpleDateFormat is not thread-safe, so one per call.
    private static Date parseExactly(final String text, final String pattern, final TimeZone timeZone) {
        // Locale.US so English month names parse whatever the device language.
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        format.setTimeZone(timeZone);
        final ParsePosition position = new ParsePosition(0);
        final Date date = format.parse(text, position);
        // A pattern that stops early is rejected here, e.g. "d MMM yy HH:mm" on a text with
        // seconds.
        return date != null && position.getIndex() == text.length() ? date : null;
    }
}
