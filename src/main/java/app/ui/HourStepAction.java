package app.ui;

/** Hour stepper. Modes: 0 earlier, 1 later. */
public final class HourStepAction implements o5.a_2 {
    public final int mode;

    public final SettingsUpdate picker;

    public final int hour;

    public HourStepAction(SettingsUpdate picker, int hour, int mode) {
        this.mode = mode;
        this.picker = picker;
        this.hour = hour;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0:
                // The hour is clamped to 0..23 with no wrap: earlier at 0 stays 0, and later at 23
                // stays 23.
                picker.e(Math.max(0, hour - 1));
                break;
            default:
                picker.e(Math.min(23, hour + 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
