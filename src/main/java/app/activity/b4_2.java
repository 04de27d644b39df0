package app.activity;

/**
 * The encoder EncoderRegistry registers for e8, which has no fields: it writes nothing.
 */
public final class b4_2 implements m2.d {
    public static final b4_2 a = new b4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
