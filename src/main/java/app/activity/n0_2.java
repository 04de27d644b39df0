package app.activity;

/**
 * The encoder EncoderRegistry registers for k_2, which has no fields: it writes nothing.
 */
public final class n0_2 implements m2.d {
    public static final n0_2 a = new n0_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
