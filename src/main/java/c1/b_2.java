package c1;

/**
 * Work that runs under the event store's guard: j() does it and returns its result.
 */
public interface b_2 {
    Object j();
}
