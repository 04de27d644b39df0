package v0;

/**
 * A transport under the name TransportLogger uses: a(entry) sends it.
 */
public interface g_2 {
    void a(s0.LogEntry entry);
}
