package app.util;

/**
 * The logged event LogTransport encodes, made from its builder.
 */
public final class OptionsBlock {
    public final FormController event;

    public OptionsBlock(FormController event) {
        this.event = event;
    }
}
