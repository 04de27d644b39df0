package app.activity;

/**
 * The encoder EncoderRegistry registers for b0_2, which has no fields: it writes nothing.
 */
public final class g1_2 implements m2.d {
    public static final g1_2 a = new g1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
