package app.tasks2;

import app.calls.CaptureController;

/**
 * A Config case that carries a CaptureController; point is stored unchecked.
 */
public final class PointState extends Config {
    public final CaptureController point;

    public PointState(CaptureController point) {
        this.point = point;
    }
}
