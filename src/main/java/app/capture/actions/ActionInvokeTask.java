/*
 * Runs the stored overlay callback on its one record, with kind choosing the mode. Kind 0 passes
 * BoundMode.NOTE and any other kind passes BoundMode.UPDATE. It returns kotlin's Unit, so the same
 * class can serve as a Task for both the note action and the update action.
 */
package app.capture.actions;

import app.functions.Task;
import app.odoo.sync.CtxRecord;
import app.overlay.OverlayCallback;

import overlay.BoundMode;

public final class ActionInvokeTask implements Task {
    public final int kind;
    public final OverlayCallback action;
    public final CtxRecord item;

    public ActionInvokeTask(OverlayCallback action, CtxRecord item, int kind) {
        this.kind = kind;
        this.action = action;
        this.item = item;
    }

    @Override public Object execute() {
        switch (kind) {
            case 0: {
                app.odoo.sync.CtxRecord record = this.item;
                BoundMode mode = BoundMode.NOTE;

                action.invoke(record, mode);
                break;
            }
            // Every kind other than 0 lands here, so an unexpected kind still updates the record
            // rather than failing.
            default: {
                app.odoo.sync.CtxRecord record = this.item;
                BoundMode mode = BoundMode.UPDATE;

                action.invoke(record, mode);
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
