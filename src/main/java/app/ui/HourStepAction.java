/*
 * Moves a picker hour by one step and passes the new value to SettingsUpdate, kept within 0 to 23.
 */
package app.ui;

/** Hour stepper. Modes: 0 earlier, 1 later. */
public final class HourStepAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int mode;

    public final SettingsUpdate picker;

    public final int hour;

    public HourStepAction(SettingsUpdate picker, int hour, int mode) {
        this.mode = mode;
        this.picker = picker;
        this.hour = hour;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (mode) {
            case 0:
                // At the lower end the hour does not wrap: 0 stays 0, and 5 becomes 4.
                picker.invoke(Math.max(0, hour - 1));
                break;
            default:
                // Likewise 23 stays 23, and 22 becomes 23.
                picker.invoke(Math.min(23, hour + 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
