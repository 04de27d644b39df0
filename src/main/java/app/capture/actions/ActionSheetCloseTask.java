/*
 * Closes part of an ActionSheetActivity. Kind 0 dismisses only the activity's sheet panel, and any
 * other kind finishes the activity itself. Both paths return kotlin's Unit.
 */
package app.capture.actions;

import com.synoria.capture.ui.actions.ActionSheetActivity;

import app.functions.Task;
import app.ui3.PanelDismisser;

public final class ActionSheetCloseTask implements Task {
    public final int kind;
    public final ActionSheetActivity activity;

    public ActionSheetCloseTask(ActionSheetActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public Object execute() {
        int kind = this.kind;
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        ActionSheetActivity host = this.activity;
        switch (kind) {
            case 0: {
                PanelDismisser sheet = host.sheet;
                // A null sheet makes this case do nothing.
                if (sheet != null) {
                    sheet.dismiss();
                }
                return result;
            }
            default: {
                int none = ActionSheetActivity.MODE_NONE;
                // The isFinishing check stops finish from being called again during a repeated
                // close. Calling overridePendingTransition(0, 0) right after finish removes the
                // exit animation.
                if (!host.isFinishing()) {
                    host.finish();
                    host.overridePendingTransition(0, 0);
                }
                return result;
            }
        }
    }
}
