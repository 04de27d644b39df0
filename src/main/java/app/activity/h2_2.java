package app.activity;

/**
 * The encoder EncoderRegistry registers for o6, which has no fields: it writes nothing.
 */
public final class h2_2 implements m2.d {
    public static final h2_2 a = new h2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
