/*
 * Runnable bound to a QuickCaptureSheet. Variant 0 smooth-scrolls the sheet's scroll box to the
 * top-left (0, 0), and any other variant uses scrollToView to bring the sheet's text box into
 * view.
 */
package app.ui;

public final class DeferredScroll implements Runnable {
    public final int variant;
    public final QuickCaptureSheet owner;

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                this.owner.scrollBox().smoothScrollTo(0, 0);
                break;
            default:
                QuickCaptureSheet quickCaptureSheet = this.owner;
                quickCaptureSheet.scrollToView(quickCaptureSheet.textBox());
                break;
        }
    }

    public DeferredScroll(QuickCaptureSheet quickCaptureSheet, int i) {
        this.variant = i;
        this.owner = quickCaptureSheet;
    }
}
