/*
 * Handles a pick in a dialog list, in one of two ways set by mode. Mode 0 treats the target as a
 * list of pairs and runs the Task held in the chosen row. Any other mode treats the target as a
 * DropdownField.
 */
package app.ui;

import android.content.DialogInterface;

import app.functional.Task;
import app.ui3.DropdownField;
import kotlin.Pair;

import java.util.ArrayList;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickListener2(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    public final void onClick(final DialogInterface dialogInterface, final int selectedIndex) {
        final int mode = this.mode;
        final Object target = this.target;
        switch (mode) {
            default: {
                final DropdownField dropdownField = (DropdownField)target;
                dialogInterface.dismiss();
                // The dialog is dismissed first. The field's index, label and onPick change only
                // when the pick differs from the current index, so picking the same row again does
                // nothing more.
                if (selectedIndex != dropdownField.getSelectedIndex()) {
                    dropdownField.setSelectedIndex(selectedIndex);
                    dropdownField.updateLabel();
                    dropdownField.getOnPick().invoke(selectedIndex);
                    break;
                }
                break;
            }
            case 0: {
                ((Task)((Pair)((ArrayList)target).get(selectedIndex)).getSecond()).execute();
                break;
            }
        }
    }
}
