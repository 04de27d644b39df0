package h2;

/**
 * A task's success listener: m(result).
 */
public interface g_2<T> {
    void m(T result);
}
