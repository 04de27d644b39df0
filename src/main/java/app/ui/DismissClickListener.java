/*
 * Click listener that does nothing while enabled is true. Otherwise it plays a tick haptic on the
 * dialog and then runs the action.
 */
package app.ui;

import android.view.View;
import app.ui3.ToneLayout;
import app.util.HapticFeedback;
import functions.Task;

public final class DismissClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final ToneLayout dialog;
    public final Task action;

    public DismissClickListener(boolean enabled, ToneLayout dialog, Task action) {
        this.enabled = enabled;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        if (this.enabled) {
            return;
        }
        HapticFeedback.performTickHaptic(this.dialog);
        this.action.run();
    }
}
