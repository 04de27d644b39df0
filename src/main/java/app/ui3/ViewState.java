/*
 * Accessory that only stores the given view; nothing else is done with it here.
 */
package app.ui3;

import android.view.View;

/** Holds a view. */
public final class ViewState extends Accessory {
    public final View view;

    public ViewState(View view) {
        this.view = view;
    }
}
