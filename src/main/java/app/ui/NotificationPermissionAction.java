/*
 * Task that, for kind 0, asks for the notification permission through PermissionUtils, and for any
 * other kind opens this app's notification settings screen; both return Unit.
 */
package app.ui;

import android.content.Intent;

import app.util.ExceptionUtils;
import kotlin.Unit;
import lambdas.Task;

public final class NotificationPermissionAction implements Task {
    public final int kind;
    public final SettingsSection host;

    public NotificationPermissionAction(SettingsSection host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                SettingsSection settingsSection = this.host;
                PermissionUtils.requestPermissionsOrSettings(settingsSection.getHostContext(), "android.permission.POST_NOTIFICATIONS");
                return Unit.INSTANCE;
            default:
                DetailPage hostPage = this.host;
                try {
                    // The package extra points the screen at this app, and 268435456 is
                    // Intent.FLAG_ACTIVITY_NEW_TASK, which lets startActivity work from a
                    // non-activity context.
                    hostPage.getHostContext().startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", hostPage.getHostContext().getPackageName()).addFlags(268435456));
                } catch (Throwable th) {
                    // Failures, for example no activity handling the intent, are caught and the
                    // converted result discarded, so the tap does nothing.
                    ExceptionUtils.toFailure(th);
                }
                return Unit.INSTANCE;
        }
    }
}
