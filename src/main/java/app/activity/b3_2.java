package app.activity;

/**
 * The encoder EncoderRegistry registers for f7, which has no fields: it writes nothing.
 */
public final class b3_2 implements m2.d {
    public static final b3_2 a = new b3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
