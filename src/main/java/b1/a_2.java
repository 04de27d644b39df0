package b1;

/**
 * The event store's settings: f the defaults (events are kept for seven days).
 */
public final class a_2 {
    public static final i_2.Settings f = new i_2.Settings(7L * 24 * 60 * 60 * 1000);

    private a_2() {
    }
}
