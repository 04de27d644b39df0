/*
 * Function0 that detaches its OverlaySheet and then runs the wrapped action, returning Unit. Every
 * kind takes the same path.
 */
package app.ui3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChainedAction implements Function0<Unit> {
    public final int kind;
    public final OverlaySheet owner;
    public final Function0<?> action;

    public ChainedAction(OverlaySheet overlaySheet, Function0<?> task, int kind) {
        this.kind = kind;
        this.owner = overlaySheet;
        this.action = task;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                OverlaySheet overlaySheet = this.owner;
                // Detach comes first, so the wrapped action always runs with the sheet already
                // detached.
                overlaySheet.detach();
                this.action.invoke();
                break;
            default:
                OverlaySheet overlaySheet2 = this.owner;
                overlaySheet2.detach();
                this.action.invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
