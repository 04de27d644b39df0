/*
 * One touch listener serves three overlay behaviours chosen by kind, each casting owner to the
 * type it needs. Kind 0 lets a drag move the capture panel vertically: ACTION_DOWN stores the
 * start position in the shared ScrollState, and each ACTION_MOVE applies the offset from it. The
 * other kinds react only to ACTION_OUTSIDE touches, hiding either a rail or the whole overlay.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import app.assist.state.OverlayPanel;
import app.overlay2.OverlayController;

    public final class TouchHandler implements View.OnTouchListener {
        public final int kind; // 0 drag the overlay, 1 outside touch hides the panel, else outside touch hides the overlay
        public final Object owner;
        public TouchHandler(int k, Object o) { this.kind = k; this.owner = o; }
        @Override public final boolean onTouch(View h, MotionEvent ev) {
            switch (kind) {
                case 0: {
                    ScrollState d = ((QuickCaptureSheet) owner).state;
                    int action = ev.getActionMasked();
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (action == MotionEvent.ACTION_MOVE) {
                            // Move the overlay with the finger, kept within the top third of the screen.
                            float rawY = ev.getRawY();
                            CaptureFormPanel host = d.panel;
                            WindowManager.LayoutParams lp = host.getLayoutParams();
                            if (lp != null) {
                                // Example: the drag started at y 100 with the finger at raw Y 500,
                                // and the finger is now at raw Y 450. The sum is 100 + 50 = 150,
                                // then it is clamped to 0 through heightPixels / 3, which is 640
                                // on a 1920-pixel screen. Moving the finger up raises y.
                                lp.y = kotlin.ranges.RangesKt.coerceIn(d.index + (int) (d.offset - rawY), 0,
                                        host.getContext().getResources().getDisplayMetrics().heightPixels / 3);
                                // The window is updated only while the panel is visible. An error
                                // from updateViewLayout is caught and wrapped, then dropped, so
                                // one failed move does not end the drag.
                                if (host.getVisible()) {
                                    try {
                                        host.getService().getWindowManager().updateViewLayout(host.getOverlayView(), lp);
                                    } catch (Throwable t) {
                                        kotlin.ResultKt.createFailure(t);
                                    }
                                }
                            }
                        }
                    } else {
                        // Records the drag start, the finger's screen Y and the window's current y
                        // (0 when there are no layout params), for the MOVE arithmetic.
                        d.offset = ev.getRawY();
                        WindowManager.LayoutParams lp = d.panel.getLayoutParams();
                        d.index = (lp != null) ? lp.y : 0;
                    }
                    // Returns false for every action, so the event continues on to the view's own
                    // handling.
                    return false;
                }
                case 1: {
                    boolean consumed;
                    // ACTION_OUTSIDE arrives only for windows that ask to watch outside touches;
                    // returning true marks the event consumed.
                    if (ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                        consumed = true;
                        ((OverlayPanel) owner).hideRail(true);
                    } else {
                        consumed = false;
                    }
                    return consumed;
                }
                default: {
                    boolean consumed;
                    if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        ((OverlayController) owner).hideOverlay();
                        consumed = true;
                    } else {
                        // Any other action leaves the overlay shown and is not consumed.
                        consumed = false;
                    }
                    return consumed;
                }
            }
        }
    }
