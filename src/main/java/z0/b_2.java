package z0;

/**
 * Takes events from the transport runtime and sees that they are stored and uploaded.
 */
public interface b_2 {
}
