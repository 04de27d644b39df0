package c;

/**
 * appcompat's styleable attribute sets. f is the image view's: the source drawable, the
 * compatible source, the tint and the tint mode. appcompat's own resources are not linked into the
 * build, so the framework's src stands for the compatible source too, and tint and tintMode are
 * the framework's.
 */
public final class a_2 {
    public static final int[] f = {
        android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode
    };

    private a_2() {
    }
}
