package ch.ixdenor.confluence.plugins.congrats.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * ArrayList<DatePostion> class that holds the {@link #startDate}, {@link #minDate}, {@link #endDate} and generates a
 * list of {@link DatePostion}s.
 * For each {@link DatePostion} a position is incremented.
 *
 */
public class DatePositionRangeList extends ArrayList<DatePostion> {
    private final Date startDate;
    private final Date minDate;
    private final Date endDate;
    /**
     * Counts every step from startDate, including steps skipped before minDate. It is never reset,
     * so a second build call continues the count.
     */
    private int sizeSinceStartDate;

    public DatePositionRangeList(Date startDate, Date minDate, Date endDate) {
        this.sizeSinceStartDate = 0;
        this.startDate = startDate;
        this.minDate = minDate;
        this.endDate = endDate;
    }

    /**
     * Generates a list of {@link DatePostion}s that represent weeks
     */
    public void buildListOfWeeks() {
        // One week is seven days.
        buildList(Calendar.DATE, 7);
    }

    /**
     * Generates a list of {@link DatePostion}s that represent years
     */
    public void buildListOfYears() {
        buildList(Calendar.YEAR, 1);
    }

    /**
     * Generates a list of {@link DatePostion}s that represent months
     */
    public void buildListOfMonths() {
        buildList(Calendar.MONTH, 1);
    }

    /**
     * Steps from the start date to the end date and adds a {@link DatePostion} for every step after the minimum date.
     *
     * @param calendarField the {@link Calendar} field to step by.
     * @param value the amount added to the field per step.
     */
    private void buildList(int calendarField, int value) {
        final Calendar dynamic = Calendar.getInstance();
        dynamic.setTime(this.startDate);

        final Calendar min = Calendar.getInstance();
        min.setTime(this.minDate);

        final Calendar end = Calendar.getInstance();
        end.setTime(this.endDate);

        // The end is exclusive, and a step equal to minDate is not added. For example, yearly
        // steps start 2020-01-01, min 2021-03-15, end 2024-01-01. This adds 2022 and 2023 with
        // positions 2 and 3. The count ends at 4.
        while (dynamic.before(end)) {
            if (dynamic.after(min)) {
                this.add(new DatePostion(dynamic.getTime(), this.sizeSinceStartDate));
            }

            dynamic.add(calendarField, value);

            // Always increment the position in the list
            this.sizeSinceStartDate++;
        }
    }

    /**
     * @return the {@link #sizeSinceStartDate}.
     */
    public int getSizeSinceStartDate() {
        return this.sizeSinceStartDate;
    }

    /**
     * Removes all elements after the given position.
     *
     * @param position the last {@link DatePostion} position kept.
     */
    public void removeAfterPosition(int position) {
        this.removeIf(date -> date.getPosition() > position);
    }
}
