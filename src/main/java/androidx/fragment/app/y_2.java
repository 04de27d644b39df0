package androidx.fragment.app;

/**
 * A started activity-for-result request: b the fragment's id (who), c its request code.
 */
public final class y_2 {
    public final String b;
    public final int c;

    public y_2(String who, int requestCode) {
        this.b = who;
        this.c = requestCode;
    }
}
