/*
 * Runs one action on an activity entry of an ActivityListBuilder as a Task, and kind picks the
 * action. Kinds 2, 3, 4, 6 and 7 call the builder's toggleAction, each with a fixed label. Kind 5
 * opens an activity form for the entry. Kinds 1 and default refresh a count for the entry's
 * record. Kind 0 runs a retried call with a delete handler.
 */
package app.ui;

import app.activity3.Activity2;
import app.functional.Task;
import kotlin.Unit;

public final class DbActionTask implements Task {
    public final Activity2 entry;
    public final int kind;
    public final ActivityListBuilder owner;

    public DbActionTask(final ActivityListBuilder owner, final Activity2 entry, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            default: {
                // Any kind outside 0 to 7 behaves like kind 1 and refreshes the count by the
                // entry's record id and model.
                this.owner.getEnvironment().updateModelCount(this.entry.getResId(), this.entry.getResModel());
                break;
            }
            case 7: {
                final ActivityListBuilder owner = this.owner;
                final Activity2 entry = this.entry;
                owner.toggleAction(entry, "delete");
                break;
            }
            case 6: {
                final ActivityListBuilder owner2 = this.owner;
                final Activity2 entry2 = this.entry;
                owner2.toggleAction(entry2, "assign");
                break;
            }
            case 5: {
                final OdooSession environment = this.owner.getEnvironment();
                // The form gets the entry, and every other argument is empty, null or zero; it is
                // then shown through the session's host.
                final ActivityForm activityForm = new ActivityForm(null, 0, "", null, null, this.entry, null, 0);
                environment.getHost().navigateTo(activityForm);
                break;
            }
            case 4: {
                final ActivityListBuilder owner3 = this.owner;
                final Activity2 entry3 = this.entry;
                // Kind 4 passes an empty label, while kinds 7, 6, 3 and 2 pass delete, assign,
                // resched and done.
                owner3.toggleAction(entry3, "");
                break;
            }
            case 3: {
                final ActivityListBuilder owner4 = this.owner;
                final Activity2 entry4 = this.entry;
                owner4.toggleAction(entry4, "resched");
                break;
            }
            case 2: {
                final ActivityListBuilder owner5 = this.owner;
                final Activity2 entry5 = this.entry;
                owner5.toggleAction(entry5, "done");
                break;
            }
            case 1: {
                this.owner.getEnvironment().updateModelCount(this.entry.getResId(), this.entry.getResModel());
                break;
            }
            case 0: {
                OdooSession.runWithRetry(this.owner.getEnvironment(), new ActionHandler3(this.entry, 1), new RecordDeleteHandler(this.owner, this.entry, 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
