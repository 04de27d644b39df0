package app.activity;

/**
 * The encoder EncoderRegistry registers for o7, which has no fields: it writes nothing.
 */
public final class k3_2 implements m2.d {
    public static final k3_2 a = new k3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
