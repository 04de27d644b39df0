package app.ui;

import app.activity3.PlanTask;

/**
 * mode selects the action: 1 opens the task in Odoo, 4 toggles c. Modes 0, 2, 3 and the rest are
 * DeferredAction3's.
 */
public final class DeferredAction2 implements o5.a_2 {
    public final int mode;
    public final TaskListPanel owner;
    public final PlanTask item;

    public DeferredAction2(TaskListPanel owner, PlanTask planTask, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = planTask;
    }

    @Override
    public final Object a() {
        int mode = this.mode;
        if (mode == 1) {
            PlanTask item = this.item;
            ((OdooSession) this.owner.d_2).updateModelCount(item.getId(), "project.task");
        } else if (mode == 4) {
                TaskListPanel state2 = this.owner;
                int itemId = this.item.getId();
                // Choosing the same id again sets c back to 0. Any change here also sets b to 0.
                state2.c = state2.c == itemId ? 0 : itemId;
                state2.b = 0;
                // poller may be null; the state still changes and only the refresh is skipped.
                MenuActions menuActions = ((OdooSession) state2.d_2).poller;
                if (menuActions != null) {
                    menuActions.run();
                }
                return kotlin.Unit.INSTANCE;
        }
        return kotlin.Unit.INSTANCE;
    }
}
