/*
 * Click listener that calls back() on the navigator for every click. Kinds 0, 1 and any other
 * value all take this same action.
 */
package app.ui;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    public final int kind;
    public final Navigator screen;

    public BackClickListener(Navigator screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                this.screen.back();
                return;
            case 1:
                this.screen.back();
                return;
            default:
                this.screen.back();
                return;
        }
    }
}
