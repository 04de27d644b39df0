package x0;

/**
 * A factory of the transport's component graph: get() makes the object it stands for.
 */
public interface b_2 extends q2.Provider {
}
