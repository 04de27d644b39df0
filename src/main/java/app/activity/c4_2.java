package app.activity;

/**
 * The encoder EncoderRegistry registers for f8, which has no fields: it writes nothing.
 */
public final class c4_2 implements m2.d {
    public static final c4_2 a = new c4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
