/*
 * Runs a setup action for the entry's name through SetupRows, passing the navigator, permission
 * checker and onboarding tracker, and then runs the host action once the setup call returns.
 */
package app.ui;

import app.util.SetupRows;

public final class BulkAction implements o5.a_2 {
    public final int mode;
    public final Navigator source;
    public final TitledEntry item;
    public final PermissionChecker callback;
    public final OnboardingTracker helper;
    public final HostActions onDone;

    public BulkAction(Navigator navigator, TitledEntry titledEntry, PermissionChecker permissionChecker,
            OnboardingTracker onboardingTracker, HostActions hostActions, int i) {
        this.mode = i;
        this.source = navigator;
        this.item = titledEntry;
        this.callback = permissionChecker;
        this.helper = onboardingTracker;
        this.onDone = hostActions;
    }

    @Override
    public final Object a() {
        int i = this.mode;
        // Every mode runs the same two calls in the same order: runSetupAction first, then onDone.
        if (i == 0) {
            String str = this.item.getName();
            SetupRows.runSetupAction(this.source, str, this.callback, this.helper);
            // onDone runs only after runSetupAction returns normally; if that call throws, onDone
            // is not reached.
            this.onDone.run();
        } else if (i == 1) {
            String str2 = this.item.getName();
            SetupRows.runSetupAction(this.source, str2, this.callback, this.helper);
            this.onDone.run();
        } else {
            String str3 = this.item.getName();
            SetupRows.runSetupAction(this.source, str3, this.callback, this.helper);
            this.onDone.run();
        }
        return kotlin.Unit.INSTANCE;
    }
}
