/*
 * Sends one log record. The constructor readies the runtime and keeps a Memoized store built by
 * TransportFactory kind 1, which asks for a proto encoder. send takes a FormController and Clock
 * pair, marks the clock stopped and attaches it to the controller. It then encodes an OptionsBlock
 * around the controller with the encoder registered for OptionsBlock and writes the bytes as a
 * very-low-priority LogEntry.
 */
package app.util;

import android.content.Context;

import app.util.FormController;
import app.runtime.OdooHelper;
import app.dispatch.OdooHelper2;
import app.runtime.RuntimeHolder;
import app.runtime.RuntimeService;
import k2.Memoized;
import m2.BiConsumerStub;
import com.google.firebase.encoders.ObjectEncoder;
import m2.MissingEncoderException;
import s0.Encoding;
import s0.LogEntry;
import s0.Priority;
import t0.Formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class LogTransport implements LogWriter {
    public final Memoized logStore;
    public final Transport transport;

    public LogTransport(Context context, Transport transport) {
        this.transport = transport;
        Formats transportType = Formats.DEFAULT;
        // The runtime must be initialised with the context before RuntimeHolder.instance is asked
        // for a helper.
        RuntimeHolder.init(context);
        OdooHelper runtime = RuntimeHolder.instance().createHelper(transportType);
        if (Formats.SUPPORTED.contains(new Encoding("json"))) {
            new Memoized(new TransportFactory(runtime, 0));
        }
        this.logStore = new Memoized(new TransportFactory(runtime, 1));
    }

    @Override
    public final void send(OdooHelper2 helper) {
        this.transport.getClass();
        // The service comes from the Memoized store created in the constructor.
        RuntimeService service = (RuntimeService) this.logStore.get();
        this.transport.getClass();
        EncoderSpec mode = EncoderSpec.DEFAULT;
        // helper.first must be a FormController and helper.second a Clock, or these casts throw
        // ClassCastException.
        FormController binder = (FormController) helper.first;
        ((Clock) helper.second).running = false;
        Clock timer = (Clock) helper.second;
        // The clock is marked stopped and attached to the controller before the OptionsBlock is
        // built from the controller.
        timer.ticking = Boolean.FALSE;
        binder.holder = new ClockHolder(timer);
        try {
            EncoderSpec.initialize();
            OptionsBlock optionsBlock = new OptionsBlock(binder);
            ChatSender dispatch = new ChatSender(0);
            // configure fills the encoder tables on dispatch, and they are copied into new maps
            // for the ModelCatalog.
            mode.configure(dispatch);
            HashMap encoders = new HashMap((HashMap) dispatch.encoders);
            HashMap fallbackEncoders = new HashMap((HashMap) dispatch.fallbackEncoders);
            AnalysisResult modes = (AnalysisResult) dispatch.analysis;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                ModelCatalog actual = new ModelCatalog(out, encoders, fallbackEncoders, modes);
                Class<?> root = OptionsBlock.class;
                // Lookup is by the exact class OptionsBlock, and with no entry the send throws
                // MissingEncoderException.
                ObjectEncoder encoder = (BiConsumerStub) encoders.get(root);
                if (encoder != null) {
                    encoder.encode(optionsBlock, actual);
                } else {
                    throw new MissingEncoderException("No encoder for " + root);
                }
            } catch (IOException ignored) { }

            byte[] bytes;
            bytes = out.toByteArray();
            LogEntry otEntry = new LogEntry(bytes, Priority.VERY_LOW);
            service.write(otEntry);
        } catch (UnsupportedEncodingException e) {
            // An UnsupportedEncodingException is rethrown unchecked with the original kept as the
            // cause.
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e);
        }
    }
}
