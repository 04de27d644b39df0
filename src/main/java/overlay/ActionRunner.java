/*
 * Maps a numeric mode to one action on a context panel view. a() runs the action for the mode
 * fixed at construction and then returns kotlin.Unit.INSTANCE. The actions toggle the view's menu
 * and report flags, or forward to the toolbar overlay held in the view's callbacks field: refresh,
 * state advance, screen capture by record kind and hiding the bubble. Others reach static overlay
 * state. Modes 3, 8 and any unlisted mode all request a refresh.
 */
package overlay;

import com.synoria.capture.assist.AssistSetup;
import com.synoria.capture.assist.WaAutoReadService;
import com.synoria.capture.service.OverlayService;

import app.odoo.sync.BubbleState;
import app.odoo.sync.PanelState;

public final class ActionRunner implements o5.a_2 {

    public final int mode;

    public final ContextPanelView owner;

    public ActionRunner(ContextPanelView contextPanelView, int i) {
        this.mode = i;
        this.owner = contextPanelView;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                // Only clears the flag; unlike modes 6, 7 and 16, it does not call refresh.
                this.owner.showMenu = false;
                break;
            case 1:
                AssistOverlay host = this.owner.callbacks.getHost();
                WaAutoReadService instance = WaAutoReadService.Companion.getInstance();
                // With no running auto-read service instance, this mode does nothing.
                if (instance != null) {
                    instance.cancelRead();
                    break;
                }
                break;
            case 2:
                AssistOverlay host2 = this.owner.callbacks.getHost();
                OverlayService overlayService = AssistOverlay.overlayService;
                // Settings open only when the overlay's static service is set; a null service
                // makes this mode a no-op.
                if (overlayService != null) {
                    AssistSetup.INSTANCE.openSettings(overlayService);
                }
                break;
            case 3:
                this.owner.callbacks.requestRefresh();
                break;
            // Modes 4 and 5 run the same state advance.
            case 4:
                this.owner.callbacks.advanceState();
                break;
            case 5:
                this.owner.callbacks.advanceState();
                break;
            case 6:
                this.owner.showReport = !this.owner.showReport;
                this.owner.refresh();
                break;
            case 7:
                this.owner.showMenu = !this.owner.showMenu;
                this.owner.refresh();
                break;
            case 8:
                this.owner.callbacks.requestRefresh();
                break;
            case 9:
                ContextToolbarOverlay contextToolbarOverlay = this.owner.callbacks;
                PanelState panelState = contextToolbarOverlay.getState();
                // Copies the filter text into pendingLabel, then hides and unpins the panel. Both
                // refreshes run only after all three fields have changed, the bubble before the
                // overlay.
                panelState.pendingLabel = panelState.filterText;
                panelState.layout = BubbleState.HIDDEN;
                panelState.pinned = false;
                AssistOverlay.refreshBubble();
                contextToolbarOverlay.refreshOverlay();
                break;
            case 10:
                this.owner.callbacks.getHost().showScreen(new PanelScreen(0));
                break;
            case 11:
                // Modes 11 to 15 differ only in the record kind string handed to captureScreen.
                this.owner.callbacks.captureScreen("lead");
                break;
            case 12:
                this.owner.callbacks.captureScreen("contact");
                break;
            case 13:
                this.owner.callbacks.captureScreen("applicant");
                break;
            case 14:
                this.owner.callbacks.captureScreen("ticket");
                break;
            case 15:
                this.owner.callbacks.captureScreen("task");
                break;
            case 16:
                // Forces the report open and the menu closed, where modes 6 and 7 toggle them
                // instead.
                this.owner.showReport = true;
                this.owner.showMenu = false;
                this.owner.refresh();
                break;
            default:
                this.owner.callbacks.requestRefresh();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
