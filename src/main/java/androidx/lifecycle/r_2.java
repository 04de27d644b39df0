package androidx.lifecycle;

/**
 * A lifecycle owner, as a fragment's view-owner observer receives it.
 */
public interface r_2 {
}
