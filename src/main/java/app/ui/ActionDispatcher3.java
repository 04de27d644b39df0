/*
 * Task that sends the owning SettingsSection's host to a new screen chosen by kind, then returns
 * Unit.
 */
package app.ui;

import app.calls.CallLookupScreen;
import app.ui.ScreenPage;
import app.health2.HealthCheckFragment;
import kotlin.Unit;
import lambdas.Task;

public final class ActionDispatcher3 implements Task {
    public final int kind;
    public final SettingsSection owner;

    public ActionDispatcher3(SettingsSection owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        // Kind 0 opens a new SettingsSection(5), kind 1 a HealthCheckFragment, kind 2 a
        // CallLookupScreen, and any other kind a ScreenPage(0); each call builds a fresh screen
        // instance.
        switch (this.kind) {
            case 0:
                SettingsSection settingsSection = this.owner;
                settingsSection.getHost().navigateTo(new SettingsSection(5));
                break;
            case 1:
                SettingsSection settingsSection2 = this.owner;
                settingsSection2.getHost().navigateTo(new HealthCheckFragment());
                break;
            case 2:
                SettingsSection settingsSection3 = this.owner;
                settingsSection3.getHost().navigateTo(new CallLookupScreen());
                break;
            default:
                SettingsSection settingsSection4 = this.owner;
                settingsSection4.getHost().navigateTo(new ScreenPage(0));
                break;
        }
        return Unit.INSTANCE;
    }
}
