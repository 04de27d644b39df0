/*
 * Drag tracking: start coordinates, a dragging flag and a fixed threshold.
 */
package overlay;

public final class DragState {

    public float startX;

    public boolean dragging;

    public float startY;

    public final int threshold;

    public DragState(int i) {
        this.threshold = i;
    }
}
