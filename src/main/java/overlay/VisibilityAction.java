/*
 * Changes the toolbar panel's visibility state for a context panel view; the constructor's
 * argument order picks the mode. Mode 0 advances the state when visible, or otherwise steps the
 * panel down one level. Mode 1 sets pinning from the flag. The step-down branch and mode 1 both
 * stamp lastSeen with the current time before refreshing.
 */
package overlay;

import app.odoo.sync.BubbleState;
import app.odoo.sync.PanelState;

public final class VisibilityAction implements o5.a_2 {

    public final int mode;

    public final ContextPanelView owner;

    public final boolean visible;

    public VisibilityAction(boolean z, ContextPanelView contextPanelView) {
        this.mode = 0;
        this.visible = z;
        this.owner = contextPanelView;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                if (this.visible) {
                    this.owner.callbacks.advanceState();
                } else {
                    ContextToolbarOverlay contextToolbarOverlay = this.owner.callbacks;
                    PanelState panelState = contextToolbarOverlay.getState();
                    long jCurrentTimeMillis = System.currentTimeMillis();
                    // Steps down one level: EXPANDED becomes COMPACT, COMPACT becomes TAB, and any
                    // other layout stays as it is.
                    if (panelState.layout == BubbleState.EXPANDED) {
                        panelState.layout = BubbleState.COMPACT;
                    } else if (panelState.layout == BubbleState.COMPACT) {
                        panelState.layout = BubbleState.TAB;
                    }
                    // Stamping lastSeen restarts the idle time that StateTicker's auto-hide tick
                    // measures against timeoutMs and cacheMs.
                    panelState.lastSeen = jCurrentTimeMillis;
                    contextToolbarOverlay.refreshOverlay();
                }
                return kotlin.Unit.INSTANCE;
            default:
                ContextToolbarOverlay toolbarOverlay = this.owner.callbacks;
                // visible true unpins the panel and false pins it; a pinned panel makes the
                // auto-hide tick keep rescheduling instead of collapsing.
                boolean pinned = !this.visible;
                PanelState session = toolbarOverlay.getState();
                long now = System.currentTimeMillis();
                session.pinned = pinned;
                session.lastSeen = now;
                AssistOverlay.refreshBubble();
                toolbarOverlay.refreshOverlay();
                return kotlin.Unit.INSTANCE;
        }
    }

    public VisibilityAction(ContextPanelView contextPanelView, boolean z) {
        this.mode = 1;
        this.owner = contextPanelView;
        this.visible = z;
    }
}
