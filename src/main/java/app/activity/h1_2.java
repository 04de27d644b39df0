package app.activity;

/**
 * The encoder EncoderRegistry registers for ActivityContext, which has no fields: it writes nothing.
 */
public final class h1_2 implements m2.d {
    public static final h1_2 a = new h1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
