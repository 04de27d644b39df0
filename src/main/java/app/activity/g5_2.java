package app.activity;

/**
 * The encoder EncoderRegistry registers for z9, which has no fields: it writes nothing.
 */
public final class g5_2 implements m2.d {
    public static final g5_2 a = new g5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
