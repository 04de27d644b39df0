package app.runtime;

import java.util.Set;

import s0.Encoding;

/**
 * The factory of transports to one destination (the logging code names it OdooHelper):
 * createEncoder(encoding, transformer) gives a transport that sends payloads turned into bytes
 * by the transformer, in one of the destination's encodings.
 */
public final class OdooHelper {
    private final RuntimeHolder runtime;
    private final Set encodings;

    OdooHelper(RuntimeHolder runtime, Set encodings) {
        this.runtime = runtime;
        this.encodings = encodings;
    }

    public RuntimeService createEncoder(Encoding encoding, s0.d transformer) {
        if (!encodings.contains(encoding)) {
            throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, encodings));
        }
        return new RuntimeService(encoding, transformer, runtime);
    }
}
