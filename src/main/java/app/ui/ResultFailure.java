/*
 * ParsedItem subtype carrying one CalendarEventSpec, stored once at construction in the final
 * result field.
 */
package app.ui;

import app.calendar.CalendarEventSpec;
import app.util.ParsedItem;

public final class ResultFailure extends ParsedItem {
    public final CalendarEventSpec result;

    public ResultFailure(CalendarEventSpec calendarEventSpec) {
        this.result = calendarEventSpec;
    }
}
