package app.ui3;

/** Hides the actions layout once it has faded out completely. */
public final class HideRunnable implements Runnable {

    public final float alpha;
    public final SwipeActionView owner;

    public HideRunnable(float alpha, SwipeActionView swipeActionView) {
        this.alpha = alpha;
        this.owner = swipeActionView;
    }

    @Override
    public final void run() {
        // Hides only when the target alpha is exactly 0. 4 is INVISIBLE, which keeps the layout's
        // space, unlike GONE.
        if (this.alpha == 0.0f) {
            this.owner.actionsLayout.setVisibility(4);
        }
    }
}
