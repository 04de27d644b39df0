package app.ui;

import android.content.DialogInterface;

/**
 * Single-choice dialog listener: dismisses the dialog and reports the index only when it differs
 * from the current selection.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int selected;

    public final o5.l_2 callback;

    public ChoiceClickListener(int selected, o5.l_2 callback) {
        this.selected = selected;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // The dialog closes on every tap. Picking the current row therefore just closes it without
        // a callback.
        dialog.dismiss();
        if (index != selected) {
            callback.e(index);
        }
    }
}
