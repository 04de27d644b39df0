/*
 * Starts the overlay and reports back through the stored callback, with kind picking the step.
 * Kind 1 waits on its own thread for the OverlayService instance and then posts a kind 0 task to a
 * main handler. Kind 0 hands the service to callback.e when it exists, and otherwise shows a
 * message telling the user to open the app. The default kind decides whether the overlay is up,
 * checking either a visible bubble or an edge-tab decision, and passes an OverlayResult to
 * callback.e.
 */
package app.capture.actions;

import android.content.Context;
import android.os.Handler;

import app.bubble.BubbleController;
import app.bubble.Decision;
import app.bubble.EdgeTabStatus;
import app.bubble.Visibility;
import app.overlay.FloatingBubble;
import app.overlay2.FailureKind;
import app.overlay2.OverlayResult;
import app.overlay2.OverlayUtils;

import com.synoria.capture.service.OverlayService;

public final class OverlayStartTask implements Runnable {
    public final int kind;
    public final o5.l_2 callback;
    public final Context context;

    public OverlayStartTask(o5.l_2 callback, Context context, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.context = context;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                o5.l_2 callback= this.callback;
                Context context = this.context;

                OverlayService svc = OverlayService.instance;

                // The service instance may still be null even after kind 1 has waited, so this
                // check covers that case.
                if (svc != null) {

                    callback.e(svc);
                } else {
                    Handler mainHandler = ActionHelper.mainHandler;

                    ActionHelper.showMessage(
                            context,
                            "Quick Capture could not start. Open the app once and try again."
                    );
                }
                break;
            }
            case 1: {
                o5.l_2 callback = this.callback;
                Context context = this.context;

                // Wait up to 40 polls of 100 ms for the service to come up.
                int attempt = 0;
                try {
                    while (OverlayService.instance == null && attempt++ < 40) Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked rather than swallowed, so the kind 0 task
                    // below is not posted.
                    throw sneakyThrow(e);
                }
                // The follow-up is posted whether or not the service came up, and kind 0 handles
                // the missing-service case itself.
                ActionLauncher.mainHandler.post(new OverlayStartTask(callback, context, 0));
                break;
            }
            default: {
                o5.l_2 callback= this.callback;
                Context context = this.context;

                OverlayService svc = OverlayService.instance;
                boolean attached = false;
                if (svc != null) {
                    BubbleController bubble = svc.getBubbleController();
                    if (bubble != null) {
                        FloatingBubble view = bubble.bubbleView;
                        if (view != null && view.visible) {
                            attached = true;
                        }
                    }
                }

                EdgeTabStatus edge = EdgeTabStatus.INSTANCE;
                Decision decision = EdgeTabStatus.state;

                // Either signal counts as working. For example, with no service but a decision
                // whose visibility is EDGE_TAB, working becomes true and the result carries the
                // kill warning.
                boolean working = attached;
                if (!attached) {
                    if (decision != null) {
                        Visibility visibility = decision.getVisibility();
                        if (visibility == Visibility.EDGE_TAB) {
                            working = true;
                        }
                    }
                } else {
                    working = true;
                }

                OverlayResult result;
                if (working) {
                    String warning = OverlayUtils.getKillWarning(context);
                    result = new OverlayResult(null, warning);
                } else {
                    // With no visible bubble and no edge-tab decision, the result carries
                    // CANNOT_START and no warning.
                    result = new OverlayResult(FailureKind.CANNOT_START, null);
                }

                callback.e(result);
                break;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast to T checks nothing and the original checked exception
        // is thrown as it is. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
