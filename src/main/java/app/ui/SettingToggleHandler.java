/*
 * One-argument handler for a HelpScreen toggle. It unboxes the argument as a Boolean and saves it
 * through host.onSave, using a SettingsUpdater keyed 12 for variant 0, 13 for variant 1 and 11 for
 * any other variant.
 */
package app.ui;

import app.calls.SettingsUpdater;
import kotlin.Unit;
import o5.l_2;

public final class SettingToggleHandler implements l_2 {
    public final int variant;
    public final HelpScreen host;

    public SettingToggleHandler(HelpScreen helpScreen, int i) {
        this.variant = i;
        this.host = helpScreen;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.variant) {
            case 0:
                this.host.onSave(new SettingsUpdater(12, ((Boolean) obj).booleanValue()));
                break;
            case 1:
                this.host.onSave(new SettingsUpdater(13, ((Boolean) obj).booleanValue()));
                break;
            default:
                this.host.onSave(new SettingsUpdater(11, ((Boolean) obj).booleanValue()));
                break;
        }
        return Unit.INSTANCE;
    }
}
