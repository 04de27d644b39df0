package app.ui3;

import android.view.View;

/** A view with its width and height. */
public final class ViewSlot {
    public final View view;
    public final int widthPx;
    public final int heightPx;

    /**
     * Width and height are stored as given and are not checked against the view's own size.
     */
    public ViewSlot(View view, int widthPx, int heightPx) {
        this.view = view;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }
}
