package app.ui;

import kotlin.Unit;
import functions.Task;

/**
 * One task type for the row's date actions. kind picks the branch; any kind other than 0, 1 or 2
 * takes the default branch.
 */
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
                // The code passed to defaultDate runs opposite to kind: kind 1 passes 3, kind 2
                // passes 2, and the default passes 1.
                String today = DateInputRow.defaultDate(r, 3);
                r.input.setText(today);
                break;
            }
            case 2: {
                DateInputRow r = this.host;
                String tomorrow = DateInputRow.defaultDate(r, 2);
                r.input.setText(tomorrow);
                break;
            }
            default: {
                DateInputRow r = this.host;
                String nextWeek = DateInputRow.defaultDate(r, 1);
                r.input.setText(nextWeek);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
