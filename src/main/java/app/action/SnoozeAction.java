/*
 * Records a reply to the digest prompt in NotifySettings prefs and then runs the host callback.
 * Mode 0 stores a snooze deadline, and any other mode sets n_digest_asked to true.
 */
package app.action;

import app.activity2.NotifySettings;
import app.ui.HostActions;

public final class SnoozeAction implements o5.a_2 {
    public final int visibility;
    public final NotifySettings settings;
    public final HostActions callback;

    public SnoozeAction(NotifySettings notifySettings, HostActions hostActions, int i) {
        this.visibility = i;
        this.settings = notifySettings;
        this.callback = hostActions;
    }

    @Override
    public final Object a() {
        switch (this.visibility) {
            case 0:
                // Snoozes the prompt for three days.
                long until = System.currentTimeMillis() + 259200000L;
                // 259200000 ms is 3 × 24 × 60 × 60 × 1000. The deadline is stored as a decimal
                // string of epoch milliseconds.
                this.settings.getPrefs().putString("n_prompt_snooze", String.valueOf(until));
                this.callback.run();
                break;
            default:
                this.settings.getPrefs().putBoolean("n_digest_asked", true);
                this.callback.run();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
