/*
 * Returns a view to its rest state. Kind 0 resets only alpha to 1 and translationY to 0. Any other
 * kind also resets translationX to 0 and both scales to 1, undoing a move or zoom on either axis.
 */
package app.ui3;

import android.view.View;

public final class ResetRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ResetRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                View view = this.view;
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
                return;
            default:
                View view2 = this.view;
                view2.setAlpha(1.0f);
                view2.setTranslationX(0.0f);
                view2.setTranslationY(0.0f);
                view2.setScaleX(1.0f);
                view2.setScaleY(1.0f);
                return;
        }
    }
}
