/*
 * Pushes overlay flags into AssistOverlay's static state, then refreshes whichever of the toolbar
 * bubble and rail panel exist, and finally the bubble. Any throwable is passed to
 * ExceptionUtils.toFailure rather than thrown.
 */
package app.util;

import app.assist.state.OverlayPanel;
import app.odoo.sync.ContextManager;
import app.odoo.sync.HiddenReason;
import overlay.AssistOverlay;
import overlay.ContextToolbarOverlay;

public abstract class OverlayState {
   public static void setEnabled(boolean enabled) {
      try {
         // The same value is written to both paused and the toolbar's dismissed flag.
         AssistOverlay.paused = enabled;
         ContextToolbarOverlay toolbar = AssistOverlay.bubble;
         if (toolbar != null) {
            toolbar.dismissed = enabled;
            toolbar.refreshOverlay();
         }

         OverlayPanel panel = AssistOverlay.railOverlay;
         if (panel != null) {
            panel.updateOverlay(ContextManager.getSettings().current(), AssistOverlay.canShowBubble());
         }

         AssistOverlay.refreshBubble();
      } catch (Throwable e) {
         ExceptionUtils.toFailure(e);
      }
   }

   public static void setPopupVisible(boolean visible) {
      try {
         // An unchanged value returns at once, so repeated calls neither record the POPUP hide
         // reason again nor refresh.
         if (AssistOverlay.started == visible) {
            return;
         }

         AssistOverlay.started = visible;
         ContextToolbarOverlay toolbar = AssistOverlay.bubble;
         if (toolbar != null) {
            toolbar.sessionHiding.setHidden(HiddenReason.POPUP, visible, System.currentTimeMillis());
            toolbar.refreshOverlay();
         }

         AssistOverlay.refreshBubble();
      } catch (Throwable e) {
         ExceptionUtils.toFailure(e);
      }
   }
}
