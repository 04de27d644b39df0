package z0;

/**
 * The default scheduler: stores each event in d and asks the work scheduler a to upload it.
 */
public final class a_2 implements b_2 {
    public final a1.d a;
    public final Object d;

    public a_2(a1.d workScheduler, Object eventStore) {
        this.a = workScheduler;
        this.d = eventStore;
    }
}
