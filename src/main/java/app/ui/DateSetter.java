/*
 * Task that fills a due-date field with a date chosen by kind: today for 0, tomorrow for 1, and
 * one week ahead for any other value. All dates use the shared draft date format.
 */
package app.ui;

import kotlin.Unit;
import functions.Task;
import java.time.LocalDate;
import outbox.DraftUtils;

public final class DateSetter implements Task {
    public final int kind;
    public final DueDateField screen;

    public DateSetter(DueDateField screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object run() {
        // Every branch calls markTouched before setText. Keep that order when adding kinds.
        switch (this.kind) {
            case 0: {
                DueDateField field = this.screen;
                field.markTouched();
                // LocalDate.now reads the system default clock and zone, so near midnight the
                // result follows the device's local date.
                String today = LocalDate.now().format(DraftUtils.DATE_FORMAT);
                field.getDateInput().setText(today);
                break;
            }
            case 1: {
                DueDateField field = this.screen;
                field.markTouched();
                // plusDays handles month and year ends, so the last day of a month rolls to the
                // first of the next.
                String tomorrow = LocalDate.now().plusDays(1L).format(DraftUtils.DATE_FORMAT);
                field.getDateInput().setText(tomorrow);
                break;
            }
            default: {
                DueDateField field = this.screen;
                field.markTouched();
                // plusWeeks(1) is seven days ahead, on the same weekday as today.
                String nextWeek = LocalDate.now().plusWeeks(1L).format(DraftUtils.DATE_FORMAT);
                field.getDateInput().setText(nextWeek);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
