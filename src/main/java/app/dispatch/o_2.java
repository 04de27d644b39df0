package app.dispatch;

/**
 * The transport's work initializer; its factory's get() gives the initializer.
 */
public interface o_2 extends q2.Provider {
}
