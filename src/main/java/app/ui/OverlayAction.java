/*
 * Runs an action on a capture panel for a stored plan, chosen by kind. Kinds 1, 2 and 4 execute
 * the plan, and kind 3 and every unlisted kind connect to Odoo with it. Kind 0 executes only after
 * a guard. Every path returns kotlin.Unit.INSTANCE.
 */
package app.ui;

import app.capture.model.CapturePlan;

public final class OverlayAction implements o5.a_2 {
    public final int kind;// 0 runs the plan only while the overlay is shown
    public final CaptureFormPanel overlay;
    public final CapturePlan item;
    public OverlayAction(CaptureFormPanel a, CapturePlan b, int k) {
      this.overlay = a; this.item = b; this.kind = k;
    }
    @Override public final Object a() {
        switch (kind) {
            case 0:
                CaptureFormPanel o = overlay;
                if (o.getOverlayView() == null || o.getFinished()) return kotlin.Unit.INSTANCE;
                o.executePlan(item);
                break;
            case 1: overlay.executePlan(item); break;
            case 2: overlay.executePlan(item); break;
            case 3: overlay.connectOdoo(item); break;
            case 4: overlay.executePlan(item); break;
            default: overlay.connectOdoo(item); break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
