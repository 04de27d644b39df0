package app.activity;

/**
 * The encoder EncoderRegistry registers for JsonOptions, which has no fields: it writes nothing.
 */
public final class l2 implements m2.d {
    public static final l2 a = new l2();

    @Override
    public final void a(Object value, Object context) {
    }
}
