/*
 * Moves the view to the given translation at once, then fades alpha to 1 over 60 ms, starting from
 * whatever alpha the view already has.
 */
package app.ui3;

import android.view.View;

public final class MoveFadeRunnable implements Runnable {
    public final float dx;
    public final float dy;
    public final View view;

    public MoveFadeRunnable(View view, float dx, float dy) {
        this.view = view;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public final void run() {
        View view = this.view;
        view.setTranslationX(this.dx);
        view.setTranslationY(this.dy);
        view.animate().alpha(1.0f).setDuration(60L).start();
    }
}
