/*
 * Layout listener that rebuilds a TouchDelegate after every layout pass, so the touch area follows
 * the laid-out view's current size.
 */
package app.ui;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.EditText;

/**
 * Layout listener that routes touches on the laid-out view to editText. Kind 0 installs the
 * delegate on BaseField.container, other kinds on FormField.root.
 */
public final class TouchAreaExpander implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;
    public final EditText editText;

    public TouchAreaExpander(Object target, EditText editText, int kind) {
        this.kind = kind;
        this.target = target;
        this.editText = editText;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // target must be a BaseField for kind 0 and a FormField for any other kind, or the cast
        // below throws ClassCastException.
        Object obj = this.target;
        EditText editText = this.editText;
        switch (this.kind) {
            // The rect is the view's size in local coordinates: left 10, right 310, top 20, bottom
            // 120 give Rect(0, 0, 300, 100); each layout replaces the previous delegate, since a
            // view holds only one.
            case 0:
                ((BaseField) obj).getContainer().setTouchDelegate(new TouchDelegate(new Rect(0, 0, right - left, bottom - top), editText));
                return;
            default:
                ((FormField) obj).getRoot().setTouchDelegate(new TouchDelegate(new Rect(0, 0, right - left, bottom - top), editText));
                return;
        }
    }
}
