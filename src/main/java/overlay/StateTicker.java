/*
 * Runnable for the toolbar overlay, with four behaviours chosen by mode. Mode 0 is an auto-hide
 * tick: it collapses the panel to TAB once the panel has been idle long enough, or else schedules
 * another tick. Mode 1 clears the source and refreshes, and mode 2 only refreshes. Other modes
 * update the layout while the overlay is attached.
 */
package overlay;

import app.odoo.sync.BubbleState;
import app.odoo.sync.PanelState;

public final class StateTicker implements Runnable {

    public final int mode;

    public final ContextToolbarOverlay owner;

    public StateTicker(ContextToolbarOverlay contextToolbarOverlay, int i) {
        this.mode = i;
        this.owner = contextToolbarOverlay;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                PanelState panelState = this.owner.getState();
                long jCurrentTimeMillis = System.currentTimeMillis();
                // A pinned panel, or any blocker, leaves the layout unchanged and only schedules
                // the next check.
                if (panelState.pinned || !panelState.getBlockers().isEmpty()) {
                    this.owner.scheduleAutoHide();
                } else {
                    long elapsed = jCurrentTimeMillis - panelState.lastSeen;
                    // Example: COMPACT with timeoutMs 5000 and lastSeen 6000 ms ago collapses to
                    // TAB. A timeoutMs of 0 never collapses COMPACT here. A collapse does not
                    // schedule another tick.
                    if (panelState.layout == BubbleState.COMPACT && panelState.timeoutMs > 0 && elapsed >= panelState.timeoutMs) {
                        panelState.layout = BubbleState.TAB;
                        this.owner.refreshOverlay();
                    } else if (panelState.layout != BubbleState.EXPANDED || elapsed < panelState.cacheMs) {
                        this.owner.scheduleAutoHide();
                    } else {
                        panelState.layout = BubbleState.TAB;
                        this.owner.refreshOverlay();
                    }
                }
                break;
            case 1:
                this.owner.setSource(null);
                this.owner.refreshOverlay();
                break;
            case 2:
                this.owner.refreshOverlay();
                break;
            default:
                if (this.owner.getAttached()) {
                    this.owner.updateLayoutIfChanged();
                }
                break;
        }
    }
}
