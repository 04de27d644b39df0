package s0;

/**
 * LogEntry under the name TransportLogger uses.
 */
public final class a_2 extends LogEntry {
    public a_2(Object payload, Priority priority) {
        super(payload, priority);
    }
}
