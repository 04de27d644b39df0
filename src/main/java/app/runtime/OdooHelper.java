package app.runtime;

import s0.Encoding;
import t0.Formats;

/**
 * The factory of transports to one destination (the logging code names it OdooHelper):
 * createEncoder(encoding, transformer) gives a transport that sends payloads turned into bytes
 * by the transformer, in one of the destination's encodings.
 */
public final class OdooHelper {
    private final RuntimeHolder runtime;

    OdooHelper(RuntimeHolder runtime) {
        this.runtime = runtime;
    }

    public RuntimeService createEncoder(Encoding encoding, s0.d transformer) {
        if (!Formats.SUPPORTED.contains(encoding)) {
            throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, Formats.SUPPORTED));
        }
        return new RuntimeService(encoding, transformer, runtime);
    }
}
