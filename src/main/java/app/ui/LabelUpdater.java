/*
 * Task that updates a date input row by kind. Kind 0 resets the row; kinds 1 and 2 and any other
 * value write today, tomorrow or next week into its input.
 */
package app.ui;

import kotlin.Unit;
import functions.Task;

public final class LabelUpdater implements Task {
    public final int kind;
    public final DateInputRow host;

    public LabelUpdater(DateInputRow host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object run() {
        switch (kind) {
            case 0: {
                this.host.reset();
                break;
            }
            case 1: {
                DateInputRow r = this.host;
                // defaultDate adds days and weeks to today: kind 1 adds none, kind 2 a day, and the
                // default a week.
                String today = DateInputRow.defaultDate(0L, 0L);
                r.input.setText(today);
                break;
            }
            case 2: {
                DateInputRow r = this.host;
                // The day count is the first argument, so (1, 0) gives tomorrow.
                String tomorrow = DateInputRow.defaultDate(1L, 0L);
                r.input.setText(tomorrow);
                break;
            }
            default: {
                DateInputRow r = this.host;
                // The week count is the second argument, so (0, 1) gives the date seven days
                // ahead.
                String nextWeek = DateInputRow.defaultDate(0L, 1L);
                r.input.setText(nextWeek);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
