package androidx.lifecycle;

/**
 * An observer of a live value: v(value) with each new value.
 */
public interface y_2 {
    void v(Object value);
}
