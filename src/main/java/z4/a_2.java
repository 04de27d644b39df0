package z4;

/**
 * Supplies one object of the transport's component graph: get().
 */
public interface a_2 extends q2.Provider {
}
