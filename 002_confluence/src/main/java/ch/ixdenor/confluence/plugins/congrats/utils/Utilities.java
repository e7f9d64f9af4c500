package ch.ixdenor.confluence.plugins.congrats.utils;

import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Collection of utils function.
 *
 */
public class Utilities {
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Formats a {@link Date} to a String.
     *
     * @param date the date.
     *
     * @return the resulting string.
     */
    public static String formatDate(Date date, TimeZone timeZone) {
        return getFormat(DATE_FORMAT, timeZone).format(date);
    }

    /**
     * Parses a String to a {@link Date} object.
     *
     * @param date the date.
     *
     * @return the resulting {@link Date}.
     */
    public static Date parseDate(String date, TimeZone timeZone) {

        try {
            // parse(String) ignores trailing text after a valid date, so "2021-02-03xyz" is
            // accepted.
            return getFormat(DATE_FORMAT, timeZone).parse(date);
        } catch (ParseException e) {
            // Callers must check for null, which stands for unparseable input.
            return null;
        }
    }

    /**
     * Returns the {@link java.text.DateFormat} for the given format.
     *
     * @param format the date format.
     *
     * @return the resulting {@link java.text.DateFormat}.
     */
    private static DateFormat getFormat(String format, TimeZone timeZone) {
        // A new instance is built per call because SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat(format);
        // With strict parsing, "2021-02-30" fails instead of rolling over to 2 March.
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(timeZone);

        return dateFormat;
    }

    public static DateFormat getFormat(TimeZone timeZone) {
        return getFormat(DATE_FORMAT, timeZone);
    }

    /**
     * Generates a random short UUID.
     */
    public static String shortUUID() {
        UUID uuid = UUID.randomUUID();

        // The first eight characters of the UUID text are ASCII hex digits. The long read from
        // them is therefore always positive, and the base-36 result has no sign.
        long l = ByteBuffer.wrap(uuid.toString().getBytes()).getLong();

        return Long.toString(l, 36);
    }

    /**
     * Generates a {@link DatePositionRangeList} for the provided {@link EventEntity}.
     *
     * @param event the event.
     * @param startDate the starting point.
     * @param minDate the date after which entries are added.
     * @param endDate the end date.
     *
     * @return the resulting list.
     */
    public static DatePositionRangeList getListOfDates(EventEntity event, Date startDate, Date minDate, Date endDate) {
        // range list
        DatePositionRangeList dates = new DatePositionRangeList(startDate, minDate, endDate);

        // Generate the list
        switch (event.getPeriod()) {
            // Each year, month, week
            case EventEntity.PERIOD_MONTH:
                // Period 1 steps by month and 2 by week. Any other value, including 0, steps by
                // year.
                dates.buildListOfMonths();
                break;

            case EventEntity.PERIOD_WEEK:
                dates.buildListOfWeeks();
                break;
            default:
                dates.buildListOfYears();
        }

        // Remove everything after the point the object can only be shown x times
        if (event.getRuns() > 0) {
            // This trims by position: runs 3 keeps the occurrences up to the third, so a fourth or
            // later one is never shown.
            dates.removeAfterPosition(event.getRuns());
        }
        return dates;
    }

    /**
     * Creates a field error marking the given field as required.
     *
     * @param field the missing field.
     * @return the resulting {@link FieldErrorException}.
     */
    public static FieldErrorException createQuickFieldError(String field) {
        final Map<String, String> missedFields = new HashMap<String, String>();
        missedFields.put(field, ConfluenceActionSupport.getTextStatic("required.field"));

        return new FieldErrorException(ConfluenceActionSupport.getTextStatic("ch.ixdenor.confluence.plugins.congrats.error.field"), missedFields);
    }

    public static FieldErrorException createQuickFieldError(Map<String, String> errorFields) {
        return new FieldErrorException(ConfluenceActionSupport.getTextStatic("ch.ixdenor.confluence.plugins.congrats.error.field"), errorFields);
    }

    public static FieldErrorException addMissingField(FieldErrorException ex, String field) {
        // A null ex starts a new exception. Otherwise the field is added to the given instance,
        // which is returned.
        if (ex == null) {
            ex = createQuickFieldError(field);
        } else {
            ex.addMissingField(field, ConfluenceActionSupport.getTextStatic("required.field"));
        }

        return ex;
    }

    public static Integer booleanToInt(Boolean b) {
        // Unboxing a null argument throws NullPointerException.
        if (b) {
            return 1;
        }
        return 0;
    }
}
