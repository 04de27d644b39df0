package androidx.fragment.app;

import android.content.Intent;

import java.util.ArrayDeque;

/**
 * The fragment manager's result bookkeeping: C the requests started for a result, oldest first;
 * c the fragments it holds, found by their id with p(who).
 */
public final class b0_2 {
    public final ArrayDeque<y_2> C = new ArrayDeque<>();
    public final Store c;

    public b0_2(Store store) {
        this.c = store;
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
