package app.runtime;

import s0.Encoding;
import s0.LogEntry;

/**
 * A transport: write(entry) turns the entry's payload into bytes and hands the event to the
 * runtime, at the entry's priority (a(entry) is the same call).
 */
public final class RuntimeService implements v0.g_2 {
    private final Encoding encoding;
    private final s0.d transformer;
    private final RuntimeHolder runtime;

    RuntimeService(Encoding encoding, s0.d transformer, RuntimeHolder runtime) {
        this.encoding = encoding;
        this.transformer = transformer;
        this.runtime = runtime;
    }

    public void write(LogEntry entry) {
        byte[] bytes = (byte[]) transformer.apply(entry.payload);
        runtime.send(new b_2("cct", entry.priority), new a_2(encoding.name, encoding, bytes));
    }

    @Override
    public void a(LogEntry entry) {
        write(entry);
    }
}
