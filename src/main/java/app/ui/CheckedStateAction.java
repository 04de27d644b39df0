/*
 * Reports whether the toggle row's check box is checked right now, boxed as a Boolean; every mode
 * returns that same reading.
 */
package app.ui;

public final class CheckedStateAction implements o5.a_2 {
    public final int mode;
    public final ToggleRow view;

    public CheckedStateAction(ToggleRow toggleRow, int i) {
        this.mode = i;
        this.view = toggleRow;
    }

    @Override
    public final Object a() {
        int i = this.mode;
        if (i == 0) {
            return Boolean.valueOf(this.view.checkBox.isChecked());
        }
        if (i != 1) {
            return Boolean.valueOf(this.view.checkBox.isChecked());
        }
        return Boolean.valueOf(this.view.checkBox.isChecked());
    }
}
