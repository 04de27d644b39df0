package androidx.fragment.app;

/**
 * A dialog fragment: X is true while it shows itself as a dialog.
 */
public class j_2 {
    public boolean X;
}
