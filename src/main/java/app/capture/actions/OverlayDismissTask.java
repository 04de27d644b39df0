/*
 * Takes an OverlaySheet off the screen. Kinds 0, 1 and 2 all call detach. Any other kind removes
 * the sheet's container from the window manager directly and then clears the container's child
 * views.
 */
package app.capture.actions;

import android.view.WindowManager;

import app.functions.Task;
import app.ui3.OverlaySheet;
import app.util.ExceptionUtils;

public final class OverlayDismissTask implements Task {
    public final int kind;
    public final OverlaySheet overlay;

    public OverlayDismissTask(OverlaySheet overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override public Object execute() {
        switch (kind) {
            case 0: overlay.detach(); break;
            case 1: overlay.detach(); break;
            case 2: overlay.detach(); break;
            default:
                OverlaySheet o = overlay;
                // WindowManager.removeView throws if the view is not attached. The throwable is
                // passed to toFailure and the result is dropped, so removeAllViews below still
                // runs.
                try { ((WindowManager) o.windowManager).removeView(o.container); } catch (Throwable t) { ExceptionUtils.toFailure(t); }
                o.container.removeAllViews();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
