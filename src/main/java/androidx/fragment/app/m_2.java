package androidx.fragment.app;

import android.view.View;

/**
 * A fragment step posted to run later: H the fragment's view, and k() the step, run only while the
 * view (H) is there.
 */
public abstract class m_2 {
    public View H;

    public abstract void k();
}
