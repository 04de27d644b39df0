package androidx.fragment.app;

import android.content.Intent;

import java.util.ArrayDeque;

/**
 * The fragment manager's result bookkeeping: C the requests started for a result, oldest first;
 * c the fragments it holds, found by their id with p(who). Its lifecycle dispatch: v the parent
 * fragment (null at the top), t the host, l the dispatcher of its fragments' lifecycle callbacks.
 */
public final class b0_2 {
    public final ArrayDeque<y_2> C = new ArrayDeque<>();
    public final Store c;

    public Parent v;
    public Host t;
    public app.dispatch.OdooHelper2 l;

    public b0_2(Store store) {
        this.c = store;
    }

    /** The parent fragment: n() its own fragment manager. */
    public interface Parent {
        b0_2 n();
    }

    /** The host the fragments are shown in: c its context. */
    public static final class Host {
        public final android.content.Context c;

        public Host(android.content.Context context) {
            this.c = context;
        }
    }

    /** The fragments by their id (who). */
    public interface Store {
        Entry p(String who);
    }

    /** A fragment that takes an activity's result: t(requestCode, resultCode, data). */
    public interface Entry {
        void t(int requestCode, int resultCode, Intent data);
    }
}
