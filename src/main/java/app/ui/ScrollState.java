package app.ui;

/**
 * A mutable position holder; index and offset are 0 until set.
 */
public final class ScrollState {
    public int index;
    public float offset;
    public final CaptureFormPanel panel;

    public ScrollState(CaptureFormPanel captureFormPanel) {
        this.panel = captureFormPanel;
    }
}
