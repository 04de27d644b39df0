/*
 * Zero-argument action tied to a CaptureActions host that returns Unit. Variant 0 opens
 * MainActivity with the screen extra set to tasks_setup. Variant 2 invokes the host's state as a
 * DispatchReference. Variants 1 and 3, and any other value, open MainActivity with screen set to
 * calendar_check, so a variant of 9 lands in the calendar branch.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import app.calls.DispatchReference;
import app.rules.CaptureActions;
import app.util.ExceptionUtils;
import com.synoria.capture.ui.MainActivity;
import kotlin.Unit;
import o5.a_2;

public final class OpenMainScreenAction implements a_2 {
    public final CaptureActions host;
    public final int variant;

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                // The cast of host.context to ContextThemeWrapper sits outside the try, so a
                // context of another type throws to the caller. Only the startActivity call is
                // guarded.
                Context themeCtx = (ContextThemeWrapper) this.host.context;
                try {
                    // Each launch uses the same flag set. An exception from startActivity is
                    // swallowed through ExceptionUtils.toFailure, so the action still returns
                    // Unit.
                    themeCtx.startActivity(new Intent(themeCtx, (Class<?>) MainActivity.class).putExtra("screen", "tasks_setup").addFlags(805306368));
                } catch (Throwable failure) {
                    ExceptionUtils.toFailure(failure);
                }
                break;
            case 1:
                Context calendarCtx = (ContextThemeWrapper) this.host.context;
                try {
                    calendarCtx.startActivity(new Intent(calendarCtx, (Class<?>) MainActivity.class).putExtra("screen", "calendar_check").addFlags(805306368));
                } catch (Throwable failure) {
                    ExceptionUtils.toFailure(failure);
                }
                break;
            // This branch has no guard: whatever invoke throws, or a failed cast of a state of
            // another type, reaches the caller.
            case 2:
                ((DispatchReference) this.host.state).invoke();
                break;
            case 3:
                Context themeCtx3 = (ContextThemeWrapper) this.host.context;
                try {
                    themeCtx3.startActivity(new Intent(themeCtx3, (Class<?>) MainActivity.class).putExtra("screen", "calendar_check").addFlags(805306368));
                } catch (Throwable failure) {
                    ExceptionUtils.toFailure(failure);
                }
                break;
            default:
                Context themeCtx4 = (ContextThemeWrapper) this.host.context;
                try {
                    themeCtx4.startActivity(new Intent(themeCtx4, (Class<?>) MainActivity.class).putExtra("screen", "calendar_check").addFlags(805306368));
                } catch (Throwable failure) {
                    ExceptionUtils.toFailure(failure);
                }
                break;
        }
        return Unit.INSTANCE;
    }

    public OpenMainScreenAction(CaptureActions captureActions, int i) {
        this.variant = i;
        this.host = captureActions;
    }
}
