package app.activity;

/**
 * The encoder EncoderRegistry registers for k6, which has no fields: it writes nothing.
 */
public final class d2_2 implements m2.d {
    public static final d2_2 a = new d2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
