package androidx.appcompat.app;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * The action-mode bar's fade listener. Kind 2: once the fade-out ends, the bar of the delegate
 * (the second slot of the callback wrapper [owner]) is hidden and the fade dropped.
 */
public final class s_2 implements ViewPropertyAnimatorListener {
    private final int kind;
    private final app.dispatch.OdooHelper2 owner;

    public s_2(int kind, app.dispatch.OdooHelper2 owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
        z_2 delegate = (z_2) owner.second;
        delegate.w.setVisibility(View.GONE);
        if (delegate.z != null) {
            delegate.z.setListener(null);
        }
        delegate.z = null;
        ViewCompat.requestApplyInsets(delegate.B);
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
