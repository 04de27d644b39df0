/*
 * Runnable that delivers an ActionResult to a target function and then, if the result is ok,
 * refreshes ContextManager.
 */
package overlay;

import app.odoo.sync.ActionResult;
import app.odoo.sync.ContextManager;

public final class ProcessAction implements Runnable {

    public final ActionResult result;

    public final int mode;

    public final o5.l_2 target;

    public ProcessAction(o5.l_2 function1, ActionResult actionResult, int i) {
        this.mode = i;
        this.target = function1;
        this.result = actionResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        ActionResult actionResult = this.result;
        o5.l_2 function1 = this.target;
        // Both branches do the same work. The target receives the result before any refresh
        // starts, and a failed result skips the refresh.
        switch (i) {
            case 0:
                function1.e(actionResult);
                if (actionResult.getOk()) {
                    ContextManager contextManager = ContextManager.INSTANCE;
                    ContextManager.INSTANCE.refresh();
                }
                break;
            default:
                function1.e(actionResult);
                if (actionResult.getOk()) {
                    ContextManager contextManager2 = ContextManager.INSTANCE;
                    ContextManager.INSTANCE.refresh();
                }
                break;
        }
    }
}
