/*
 * Opens a settings destination through the section's navigator. Mode 0 opens a PendingSavesView
 * built with null and 7, and any other mode opens a SimAction built with 4. a() returns Unit.
 */
package app.ui;

import app.calls.SimAction;

/** Settings section navigation actions (modes 0 and 1). */
public final class SetupAction implements o5.a_2 {
    public final int mode;

    public final SettingsSection host;

    public SetupAction(SettingsSection host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0:
                host.getHost().navigateTo(new PendingSavesView(null, 7));
                break;
            default:
                host.getHost().navigateTo(new SimAction(4));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
