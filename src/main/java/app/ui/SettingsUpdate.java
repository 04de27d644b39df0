/*
 * Stores one setting from a control's new value in the PrefsHolder key-value store, then calls
 * refresh on the SettingsSection.
 */
package app.ui;

import app.activity.MathUtils;
import kotlin.jvm.functions.Function1;
import app.velmelor.PrefsHolder;
import kotlin.Unit;

public final class SettingsUpdate implements Function1 {
    public final SettingsSection callback;
    public final int mode;
    public final PrefsHolder prefs;

    public SettingsUpdate(final PrefsHolder prefs, final SettingsSection callback, final int mode) {
        this.mode = mode;
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public final Object invoke(final Object o) {
        switch (this.mode) {
            default: {
                // The hour is clamped to 0..23 before it is stored under md_hour, so 30 is saved
                // as 23 and -2 as 0.
                this.prefs.getKv().putInt(MathUtils.clamp((int)o, 0, 23), "md_hour");
                this.callback.refresh();
                break;
            }
            case 0: {
                // Mode 0 stores the value as a boolean under md_badge2.
                this.prefs.getKv().putBoolean("md_badge2", (boolean)o);
                this.callback.refresh();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
