/*
 * Provider whose get asks the runtime helper for an encoder, choosing by kind. Kinds 0, 2 and 4
 * pair json with a spec of 3: EncoderSpec, EncoderRegistry.MODE_THREE and ModelSpec. Kinds 1 and
 * 3, and any other value, pair proto with the matching spec of 2.
 */
package app.util;

import app.activity.EncoderRegistry;
import app.runtime.OdooHelper;
import d2.ModelSpec;
import q2.Provider;
import s0.Encoding;

public final class TransportFactory implements Provider {
    public final int kind;
    public final OdooHelper transport;

    public TransportFactory(OdooHelper transport, int i) {
        this.kind = i;
        this.transport = transport;
    }

    @Override
    public final Object get() {
        // Each get repeats the createEncoder call, and LogTransport keeps kind 1 behind Memoized.
        switch (kind) {
            case 0:
                return transport.createEncoder(new Encoding("json"), new EncoderSpec(3));
            case 1:
                return transport.createEncoder(new Encoding("proto"), new EncoderSpec(2));
            case 2:
                return transport.createEncoder(new Encoding("json"), EncoderRegistry.MODE_THREE);
            case 3:
                return transport.createEncoder(new Encoding("proto"), EncoderRegistry.MODE_TWO);
            case 4:
                return transport.createEncoder(new Encoding("json"), new ModelSpec(3));
            default:
                return transport.createEncoder(new Encoding("proto"), new ModelSpec(2));
        }
    }
}
