package app.activity;

/**
 * The encoder EncoderRegistry registers for g7, which has no fields: it writes nothing.
 */
public final class c3_2 implements m2.d {
    public static final c3_2 a = new c3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
