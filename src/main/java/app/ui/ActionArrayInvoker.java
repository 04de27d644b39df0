/*
 * Task that, when called, dismisses the first PanelDismisser in a shared array and returns Unit.
 * The constructor keeps the array reference it is given, so whatever sits in slot 0 at call time
 * is dismissed, not what was there at construction.
 */
package app.ui;

import app.ui3.PanelDismisser;
import kotlin.Unit;
import lambdas.Task;

public final class ActionArrayInvoker implements Task {
    public final int kind;
    /**
     * Only index 0 is ever read; an empty array makes call throw ArrayIndexOutOfBoundsException,
     * while a null in slot 0 is simply skipped.
     */
    public final PanelDismisser[] actions;

    public ActionArrayInvoker(PanelDismisser[] actions, int kind) {
        this.kind = kind;
        this.actions = actions;
    }

    @Override
    public final Object call() {
        // Every kind, including the default branch, runs the same dismissal, so the kind value has
        // no effect on what call does.
        switch (this.kind) {
            case 0:
                PanelDismisser panelDismisser = this.actions[0];
                if (panelDismisser != null) {
                    panelDismisser.dismiss();
                }
                return Unit.INSTANCE;
            case 1:
                PanelDismisser panelDismisser2 = this.actions[0];
                if (panelDismisser2 != null) {
                    panelDismisser2.dismiss();
                }
                return Unit.INSTANCE;
            case 2:
                PanelDismisser panelDismisser3 = this.actions[0];
                if (panelDismisser3 != null) {
                    panelDismisser3.dismiss();
                }
                return Unit.INSTANCE;
            case 3:
                PanelDismisser panelDismisser4 = this.actions[0];
                if (panelDismisser4 != null) {
                    panelDismisser4.dismiss();
                }
                return Unit.INSTANCE;
            case 4:
                PanelDismisser panelDismisser5 = this.actions[0];
                if (panelDismisser5 != null) {
                    panelDismisser5.dismiss();
                }
                return Unit.INSTANCE;
            default:
                PanelDismisser panelDismisser6 = this.actions[0];
                if (panelDismisser6 != null) {
                    panelDismisser6.dismiss();
                }
                return Unit.INSTANCE;
        }
    }
}
