package ch.ixdenor.confluence.plugins.congrats.utils;

import java.util.Date;

/**
 * Decorator of the {@link java.util.Date} class which includes a position (in a time range).
 *
 */
public class DatePostion extends Date {
    private final int position;

    public DatePostion(Date date, int position) {
        this.position = position;

        // Only the millisecond value is copied, so later changes to the given date do not affect
        // this one.
        setTime(date.getTime());
    }

    public int getPosition() {
        return position;
    }
}
