package androidx.activity.result;

import android.content.Intent;

/**
 * An activity's result: b the result code, c the data it sent back (null when none).
 */
public final class b_2 {
    public final int b;
    public final Intent c;

    public b_2(int resultCode, Intent data) {
        this.b = resultCode;
        this.c = data;
    }
}
