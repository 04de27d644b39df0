package app.tasks2;

import app.calls.CaptureController;

/**
 * A GoogleTasksHelper case that carries a CaptureController; point is stored unchecked.
 */
public final class ShowStatePoint extends GoogleTasksHelper {
    public final CaptureController point;

    public ShowStatePoint(CaptureController point) {
        this.point = point;
    }
}
