package s0;

/**
 * One entry to send: its payload and how soon it should go.
 */
public class LogEntry {
    public final Object payload;
    public final Priority priority;

    public LogEntry(Object payload, Priority priority) {
        this.payload = payload;
        this.priority = priority;
    }
}
