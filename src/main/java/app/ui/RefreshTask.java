/*
 * Task that acts on a settings section by kind. Kind 0 posts DispatchRunnable2(18, page) on the
 * page body to run after 800 ms, and run returns before it executes. Kind 1 refreshes the section.
 * Kind 2 opens a SettingsPage through the host. Any other kind opens a new SettingsSection(3).
 */
package app.ui;

import app.calls.DispatchRunnable2;
import kotlin.Unit;
import functions.Task;

public final class RefreshTask implements Task {
    public final int kind;
    public final SettingsSection target;

    public RefreshTask(SettingsSection target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object run() {
        switch (this.kind) {
            case 0: {
                DetailPage page = this.target;
                page.getBody().postDelayed(new DispatchRunnable2(18, page), 800L);
                break;
            }
            case 1: {
                this.target.refresh();
                break;
            }
            case 2: {
                this.target.getHost().navigateTo(new SettingsPage());
                break;
            }
            default: {
                this.target.getHost().navigateTo(new SettingsSection(3));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
