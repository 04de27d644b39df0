package androidx.appcompat.app;

import android.view.View;
import android.view.Window;

import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * The action-mode side of an app-compat delegate: m its window, v the action mode in progress, w
 * the action mode's bar, x_3 its popup when shown as one, y the step that shows the popup, z the
 * bar's fade, B the delegate's content root; H() brings the back handling up to date once the mode
 * ended.
 */
public abstract class z_2 {
    public Window m;
    public Object v;
    public View w;
    public Object x_3;
    public Runnable y;
    public ViewPropertyAnimatorCompat z;
    public View B;

    public abstract void H();
}
