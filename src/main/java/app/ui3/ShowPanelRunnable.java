/*
 * Runnable that shows an OverlaySheet. Kind 0 attaches the sheet with a ScreenCallbacks of kind 1.
 * Any other kind slides the already-built view up into place over 300 ms with the decelerate
 * interpolator.
 */
package app.ui3;

import app.home.ScreenCallbacks;

public final class ShowPanelRunnable implements Runnable {
    public final int kind;
    public final OverlaySheet owner;

    public ShowPanelRunnable(OverlaySheet overlaySheet, int kind) {
        this.kind = kind;
        this.owner = overlaySheet;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OverlaySheet overlaySheet = this.owner;
                OverlaySheet.attach(overlaySheet, new ScreenCallbacks(1, overlaySheet));
                return;
            default:
                OverlaySheet overlaySheet2 = this.owner;
                // The start offset is the view's own height, so the sheet begins just out of place
                // and settles at 0. Before layout the height is 0, and the sheet then appears
                // without sliding.
                overlaySheet2.getView().setTranslationY(overlaySheet2.getView().getHeight());
                overlaySheet2.getView().setAlpha(1.0f);
                overlaySheet2.getView().animate().translationY(0.0f).setDuration(300L).setInterpolator(Animations.DECELERATE_INTERPOLATOR).start();
                return;
        }
    }
}
