/*
 * Runnable that stops a PullRefreshDriver's refresh. Kind 0 does the work inline: it clears the
 * flag, cancels and drops the spinner animator, resets the rotation and calls resetPull. Any other
 * kind hands off to finishRefresh.
 */
package app.ui3;

import android.animation.Animator;

/** Ends a running pull-to-refresh, either at once or through the driver. */
public final class CollapseRunnable implements Runnable {

    public final int kind;
    public final PullRefreshDriver owner;

    public CollapseRunnable(PullRefreshDriver pullRefreshDriver, int kind) {
        this.kind = kind;
        this.owner = pullRefreshDriver;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PullRefreshDriver pullRefreshDriver = this.owner;
                // Both branches do nothing when no refresh is running, so running this again after
                // the first run is harmless.
                if (pullRefreshDriver.refreshing) {
                    pullRefreshDriver.refreshing = false;
                    Animator animator = pullRefreshDriver.spinner.animator;
                    if (animator != null) {
                        animator.cancel();
                    }
                    // Clearing the reference, not just cancelling it, leaves a later null check
                    // with no stale animator to cancel.
                    pullRefreshDriver.spinner.animator = null;
                    pullRefreshDriver.spinner.setRotation(0.0f);
                    pullRefreshDriver.resetPull();
                    return;
                }
                return;
            default:
                PullRefreshDriver pullRefreshDriver2 = this.owner;
                if (pullRefreshDriver2.refreshing) {
                    pullRefreshDriver2.finishRefresh();
                }
                return;
        }
    }
}
