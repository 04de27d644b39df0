package app.util;

import java.util.HashMap;

/**
 * Collects the encoders of a LogTransport's writer: a(type, encoder) maps a value class to its
 * object encoder; encoders and fallbackEncoders are the object and value encoder maps, analysis
 * the encoder for classes found in neither. kind 0 is the protobuf writer's builder.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ChatSender {
    public final int kind;
    public final HashMap encoders = new HashMap();
    public final HashMap fallbackEncoders = new HashMap();
    public final Object analysis = AnalysisResult.INSTANCE;

    public ChatSender(int kind) {
        this.kind = kind;
    }

    public ChatSender a(Class<?> type, m2.BiConsumerStub encoder) {
        encoders.put(type, encoder);
        fallbackEncoders.remove(type);
        return this;
    }
}
