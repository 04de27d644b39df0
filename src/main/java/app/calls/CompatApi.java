/*
 * Static one-line forwarders to platform APIs: role requests and checks through RoleManager,
 * force-dark switches, executor-based service binding, long-lived shortcuts, a typed foreground
 * start, inset builders and an accessibility timeout. None of them keeps state; each one performs
 * or returns the single call it wraps.
 */
package app.calls;

import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;

import com.synoria.capture.service.OverlayService;

import java.util.concurrent.Executor;

public abstract class CompatApi {

    /**
     * The returned intent asks for the role only once it is started as an activity.
     */
    public static Intent createAssistantIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT);
    }

    public static Intent createCallScreeningIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
    }

    public static void disableForceDark(View view) {
        view.setForceDarkAllowed(false);
    }

    public static void disableWebForceDark(WebSettings webSettings) {
        webSettings.setForceDark(0);
    }

    /**
     * Connection callbacks run on the given executor; the flags value is passed through unchanged.
     */
    public static boolean bindServiceWithExecutor(Context context, Intent intent, Executor executor, ServiceConnection conn) {
        return context.bindService(intent, 4225, executor, conn);
    }

    /**
     * Available means the device supports the role; held means this app currently has it.
     */
    public static boolean isAssistantAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT);
    }

    public static boolean isAssistantHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT);
    }

    public static boolean isCallScreeningAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
    }

    public static boolean isCallScreeningHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    public static void setLongLived(ShortcutInfo.Builder builder, boolean isLongLived) {
        builder.setLongLived(isLongLived);
    }

    /**
     * Uses notification id 1 for the overlay's foreground notification.
     */
    public static void startOverlayForeground(OverlayService service, Notification notification, int foregroundServiceType) {
        service.startForeground(1, notification, foregroundServiceType);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void applyStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    /**
     * Returns a timeout in milliseconds for the fixed content flags, which the user's
     * accessibility settings can make differ from the requested one.
     */
    public static int recommendedTimeout(AccessibilityManager accessibilityManager, int timeoutMillis) {
        return accessibilityManager.getRecommendedTimeoutMillis(timeoutMillis, 2 | 4);
    }
}
