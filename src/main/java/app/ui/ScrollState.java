package app.ui;

/**
 * A mutable position holder; index and offset are 0 until set.
 */
public final class ScrollState {
    public int index;
    public float offset;
    public final CaptureFormPanel panel;
    /** The scroll capture's screens taken so far, and whether it runs (the quick sheet's text watcher reads both). */
    public int count;
    public boolean running;

    public ScrollState(CaptureFormPanel captureFormPanel) {
        this.panel = captureFormPanel;
    }
}
