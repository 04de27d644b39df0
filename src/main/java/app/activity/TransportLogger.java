/*
 * Serializes a log event and its clock into bytes and hands them to a transport sink. The
 * constructor sets up the runtime from the context and builds the sink. Each call to a resets the
 * clock flags, wraps the event as an l7 request and builds encoder tables from
 * EncoderRegistry.MODE_ONE. It then encodes into a byte buffer and sends the result.
 */
package app.activity;

import android.content.Context;

import app.runtime.OdooHelper;
import app.dispatch.OdooHelper2;
import app.util.Clock;
import app.util.TransportFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public final class TransportLogger implements ka {
    public final ja clientConfig;
    public final k2.o_2 logSink;

    public TransportLogger(Context context, ja factory) {
        this.clientConfig = factory;
        t0.a_2 config = t0.a_2.e;
        v0.h_2.b(context);
        OdooHelper transport = v0.h_2.a().c(config);
        if (t0.a_2.d.contains(new s0.b_2("json"))) {
            new k2.o_2(new TransportFactory(transport, 2));
        }
        // The sink that a uses, built over the transport with TransportFactory mode 3.
        this.logSink = new k2.o_2(new TransportFactory(transport, 3));
    }

    @Override
    public final void a(OdooHelper2 logs) {
        ja clientConfig = this.clientConfig;
        // Dereferences the config so that a null one fails here with NullPointerException before
        // any other work.
        clientConfig.getClass();
        v0.g_2 logSink = (v0.g_2) this.logSink.get();
        EncoderRegistry registry = EncoderRegistry.MODE_ONE;
        LogEventBuilder event = (LogEventBuilder) logs.first;
        Clock clock = (Clock) logs.second;
        clock.running = false;
        clock.ticking = Boolean.FALSE;
        event.context = new m9(clock);
        EncoderRegistry.ensureInstance();
        l7 request = new l7(event);
        n2.a_2 builder = new n2.a_2();
        registry.registerEncoders(builder);
        // Copies the builder's tables so the writer gets maps of its own.
        HashMap objectEncoders = new HashMap<>((HashMap) builder.context);
        HashMap valueEncoders = new HashMap<>((HashMap) builder.payload);
        e_2 holder = (e_2) builder.holder;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            BubbleController writer = new BubbleController(os, objectEncoders, valueEncoders, holder);
            m2.a_2 encoder = (m2.d) objectEncoders.get(l7.class);
            if (encoder == null) {
                throw new m2.MissingEncoderException("No encoder for ".concat(String.valueOf(l7.class)));
            }
            encoder.a(request, writer);
        } catch (IOException unused) {
        }
        logSink.a(new s0.a_2(os.toByteArray(), s0.c_2.VERY_LOW));
    }
}
