package b;

import android.content.Context;

/**
 * Holds the application context the transport's components are made with: b.
 */
public final class a_2 implements z4.a_2 {
    public final Context b;

    public a_2(Context context) {
        this.b = context;
    }

    @Override
    public Object get() {
        return b;
    }
}
