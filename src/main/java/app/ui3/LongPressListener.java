/*
 * A long press toggles the SwipeActionView open or closed. Both paths return true, which tells
 * Android the long click was consumed.
 */
package app.ui3;

import android.view.View;

public final class LongPressListener implements View.OnLongClickListener {
    public final SwipeActionView holder;

    public LongPressListener(SwipeActionView swipeActionView) {
        this.holder = swipeActionView;
    }

    @Override
    public final boolean onLongClick(View view) {
        SwipeActionView swipeActionView = this.holder;
        if (swipeActionView.isOpen) {
            swipeActionView.close();
            return true;
        }
        swipeActionView.open();
        return true;
    }
}
