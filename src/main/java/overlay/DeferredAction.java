/*
 * Runnable acting on an item card. Mode 0 collapses an expanded card; any other mode passes the
 * card's item to its onPrimary function.
 */
package overlay;

public final class DeferredAction implements Runnable {

    public final int mode;

    public final ItemCard owner;

    public DeferredAction(ItemCard askMode, int i) {
        this.mode = i;
        this.owner = askMode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.owner.expanded) {
                    this.owner.expanded = false;
                    // The flag is cleared even while the card is detached, but the actions are
                    // rebuilt only while it is attached to a window.
                    if (this.owner.isAttachedToWindow()) {
                        this.owner.rebuildActions();
                    }
                }
                break;
            default:
                this.owner.onPrimary.invoke(this.owner.item);
                break;
        }
    }
}
