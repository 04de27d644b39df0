package app.ui3;

import error.Unit;
import functions.Task;

public final class ChainedAction implements Task {
    public final int kind;
    public final OverlaySheet owner;
    public final Task action;

    public ChainedAction(OverlaySheet overlaySheet, Task task, int kind) {
        this.kind = kind;
        this.owner = overlaySheet;
        this.action = task;
    }

    @Override // functions.Task
    public final Object a() {
        // Both kinds detach the sheet first, so the action always runs with the sheet already
        // detached. The action's result is discarded and Unit returned.
        switch (this.kind) {
            case 0:
                OverlaySheet overlaySheet = this.owner;
                overlaySheet.detach();
                this.action.a();
                break;
            default:
                OverlaySheet overlaySheet2 = this.owner;
                overlaySheet2.detach();
                this.action.a();
                break;
        }
        return Unit.INSTANCE;
    }
}
