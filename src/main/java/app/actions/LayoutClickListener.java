package app.actions;

import android.view.View;
import android.widget.LinearLayout;

import app.util.HapticFeedback;

import app.functions.Task;

/**
 * A click listener for row-based UI.
 * It provides haptic feedback on the layout and then executes a callback.
 */
public final class LayoutClickListener implements View.OnClickListener {


    // Define constants for different modes of operation
    private static final int MODE_2_BUTTON = 0;
    /**
     * Only 0 and 1 have names, but the constructor accepts any int, and every other value gives
     * long-press feedback.
     */
    private static final int MODE_3_CHECK = 1;

    public final int mode; // Current mode of operation
    public final LinearLayout layout; // The layout to provide haptic feedback on
    public final Task callback; // The callback to execute

    public LayoutClickListener(LinearLayout layout, Task callback, int mode) {
        this.mode = mode;
        this.layout = layout;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // In every mode the haptic feedback runs before the callback, so the feedback still
        // happens if the callback throws.
        if (mode != MODE_2_BUTTON) {
            if (mode == MODE_3_CHECK) {
                // Provide tick haptic feedback when the layout is clicked
                HapticFeedback.performTickHaptic(layout);
                // Execute the provided callback
                callback.execute();
            } else {
                // Any other mode uses long press haptic feedback
                HapticFeedback.performLongPressHaptic(layout);
                // Execute the provided callback
                callback.execute();
            }
            return;
        } else {
            // Provide tick haptic feedback when the layout is clicked
            HapticFeedback.performTickHaptic(layout);
            // Execute the provided callback
            callback.execute();
        }
    }
}
