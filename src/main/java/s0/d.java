package s0;

/**
 * Turns an event's payload into the bytes a transport sends: apply(payload).
 */
public interface d {
    Object apply(Object payload);
}
