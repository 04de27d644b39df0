package app.activity;

/**
 * The encoder EncoderRegistry registers for i6, which has no fields: it writes nothing.
 */
public final class b2_2 implements m2.d {
    public static final b2_2 a = new b2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
