package j1;

import android.os.Binder;

/**
 * The callback binder of an authorization call: the service answers through it and the answer
 * completes a (the call's completion source).
 */
public class l_2 extends Binder {
    public final h2.j_2 a;

    public l_2(h2.j_2 completionSource) {
        this.a = completionSource;
    }
}
