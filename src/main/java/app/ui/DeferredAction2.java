/*
 * Performs one of six actions on a plan task for a task list panel, picked by mode. Mode 0 hands
 * the task to the owner, and mode 1 updates the project.task model count for the task's id. Mode 2
 * runs an execute call with a priority updater and an activity item updater. Mode 3, mode 4 and
 * any other mode each toggle one of the owner's id fields between the task id and 0, then run the
 * session poller if one is set.
 */
package app.ui;

import app.activity3.PlanTask;
import app.calls.ActionContinuation;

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
        if (mode == 0) {
            this.owner.e(this.item, null);
        } else if (mode == 1) {
            PlanTask item = this.item;
            ((OdooSession) this.owner.d_2).updateModelCount(item.getId(), "project.task");
        } else if (mode == 2) {
            TaskListPanel state = this.owner;
            PlanTask item2 = this.item;
            OdooSession.execute((OdooSession) state.d_2,
                    new TaskPriorityUpdater(item2, 0),
                    new ActivityItemUpdater(state, item2, 0));
        } else if (mode != 3) {
            if (mode == 4) {
                TaskListPanel state2 = this.owner;
                int itemId = this.item.getId();
                // Toggle rule: picking the same id again gives 0. For example, with c = 7, item id
                // 7 sets c to 0 and item id 9 sets it to 9. b is always reset to 0 here.
                state2.c = state2.c == itemId ? 0 : itemId;
                state2.b = 0;
                MenuActions menuActions = ((OdooSession) state2.d_2).poller;
                if (menuActions != null) {
                    menuActions.run();
                }
                return kotlin.Unit.INSTANCE;
            }
            TaskListPanel state3 = this.owner;
            int itemId2 = this.item.getId();
            // Any mode outside 0 to 4 lands here and toggles a the same way, leaving b and c
            // untouched.
            state3.a = state3.a == itemId2 ? 0 : itemId2;
            MenuActions menuActions2 = ((OdooSession) state3.d_2).poller;
            if (menuActions2 != null) {
                menuActions2.run();
            }
            return kotlin.Unit.INSTANCE;
        } else {
            // Toggles the expanded task; expanding one loads its children if it has any.
            TaskListPanel state4 = this.owner;
            int expandedId = state4.b;
            PlanTask planTask = this.item;
            OdooSession odooSession = (OdooSession) state4.d_2;
            int newExpandedId = planTask.getId();
            if (expandedId == newExpandedId) {
                newExpandedId = 0;
            }
            state4.b = newExpandedId;
            // c is cleared on every toggle of b, whether the new value is an id or 0.
            state4.c = 0;
            if (newExpandedId != 0) {
                // f is reset to an empty list before the poller runs, so the poller never sees the
                // previous item's list.
                state4.f = kotlin.collections.CollectionsKt.emptyList();
                MenuActions menuActions3 = odooSession.poller;
                if (menuActions3 != null) {
                    menuActions3.run();
                }
                int childCount = planTask.getChildCount();
                // A child load is launched on the host scope only when the task reports at least
                // one child; with zero children, f stays empty.
                if (childCount > 0) {
                    kotlinx.coroutines.BuildersKt.launch(
                            odooSession.host.getScope(),
                            kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ActionContinuation(state4, planTask, null, 14));
                }
            } else {
                MenuActions menuActions4 = odooSession.poller;
                if (menuActions4 != null) {
                    menuActions4.run();
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
