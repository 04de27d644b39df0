package androidx.appcompat.app;

import android.view.View;

/** The action bar whose container view {@code d} ViewAnimationListener's else kind redraws through its parent. */
public class k0_2 {
    public View d;
}
