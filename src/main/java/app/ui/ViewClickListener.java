/*
 * Runs a Task when a TextView is clicked, adding haptic feedback and an enabled or selected check
 * as the mode dictates. Where there is feedback, it fires before the task runs.
 */
package app.ui;

import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import app.functional.Task;
import app.ui3.Animations;
import app.util.HapticFeedback;

public final class ViewClickListener implements View.OnClickListener {
    public final Task action;
    public final int mode;
    public final TextView view;

    public ViewClickListener(final TextView view, final Task action, final int mode) {
        this.mode = mode;
        this.view = view;
        this.action = action;
    }

    public final void onClick(final View view) {
        final int mode = this.mode;
        final Task action = this.action;
        final TextView view2 = this.view;
        switch (mode) {
            default: {
                // Modes 0 and default skip the whole click, feedback included, while the view is
                // disabled. Modes 3, 4, 5 and 7 give the same long-press feedback but ignore the
                // enabled state.
                if (view2.isEnabled()) {
                    HapticFeedback.performLongPressHaptic(view2);
                    action.execute();
                    break;
                }
                break;
            }
            case 8: {
                HapticFeedback.performTickHaptic(view2);
                action.execute();
                break;
            }
            case 7: {
                HapticFeedback.performLongPressHaptic(view2);
                action.execute();
                break;
            }
            case 6: {
                HapticFeedback.performTickHaptic(view2);
                // The pulse plays only when the view is not selected, so tapping a selected view
                // gives just the tick; the task runs either way.
                if (!view2.isSelected()) {
                    PathInterpolator decelerate_INTERPOLATOR = Animations.DECELERATE_INTERPOLATOR;
                    Animations.pulse(view2);
                }
                action.execute();
                break;
            }
            case 5: {
                HapticFeedback.performLongPressHaptic(view2);
                action.execute();
                break;
            }
            case 4: {
                HapticFeedback.performLongPressHaptic(view2);
                action.execute();
                break;
            }
            case 3: {
                HapticFeedback.performLongPressHaptic(view2);
                action.execute();
                break;
            }
            case 2: {
                // Mode 2 checks the enabled state but gives no feedback.
                if (view2.isEnabled()) {
                    action.execute();
                    break;
                }
                break;
            }
            case 1: {
                // Modes 1 and 8 give a tick and run the task without checking the enabled state.
                HapticFeedback.performTickHaptic(view2);
                action.execute();
                break;
            }
            case 0: {
                if (view2.isEnabled()) {
                    HapticFeedback.performLongPressHaptic(view2);
                    action.execute();
                    break;
                }
                break;
            }
        }
    }
}
