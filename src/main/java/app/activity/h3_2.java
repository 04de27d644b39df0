package app.activity;

/**
 * The encoder EncoderRegistry registers for FormState, which has no fields: it writes nothing.
 */
public final class h3_2 implements m2.d {
    public static final h3_2 a = new h3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
