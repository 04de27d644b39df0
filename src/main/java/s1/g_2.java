package s1;

import android.os.Binder;

/**
 * The callback binder of a Play services call: the service answers through it and the answer
 * completes a (the call's completion source). kind tells which call it answers.
 */
public class g_2 extends Binder {
    public final h2.j_2 a;
    public final int kind;

    public g_2(h2.j_2 completionSource, int kind) {
        this.a = completionSource;
        this.kind = kind;
    }
}
