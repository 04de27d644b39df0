package app.activity;

/**
 * The encoder EncoderRegistry registers for e9, which has no fields: it writes nothing.
 */
public final class b5_2 implements m2.d {
    public static final b5_2 a = new b5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
