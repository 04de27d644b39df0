package app.dispatch;

/**
 * The event uploader the transport runtime is built with.
 */
public interface k_2 {
}
