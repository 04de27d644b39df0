package app.activity;

/**
 * The encoder EncoderRegistry registers for k8, which has no fields: it writes nothing.
 */
public final class h4_2 implements m2.d {
    public static final h4_2 a = new h4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
