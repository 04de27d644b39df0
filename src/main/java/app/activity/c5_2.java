package app.activity;

/**
 * The encoder EncoderRegistry registers for f9, which has no fields: it writes nothing.
 */
public final class c5_2 implements m2.d {
    public static final c5_2 a = new c5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
