/*
 * On every global layout pass, re-posts the toolbar overlay's dismissTask to its handler.
 */
package overlay;

import android.os.Handler;
import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ContextToolbarOverlay owner;

    public LayoutListener(ContextToolbarOverlay contextToolbarOverlay) {
        this.owner = contextToolbarOverlay;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        Handler handler = this.owner.handler;
        StateTicker stateTicker = this.owner.dismissTask;
        // Removing pending posts first means that repeated layout passes leave one queued run
        // instead of a pile of copies.
        handler.removeCallbacks(stateTicker);
        handler.post(stateTicker);
    }
}
