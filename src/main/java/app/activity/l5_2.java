package app.activity;

/**
 * The encoder EncoderRegistry registers for k9, which has no fields: it writes nothing.
 */
public final class l5_2 implements m2.d {
    public static final l5_2 a = new l5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
