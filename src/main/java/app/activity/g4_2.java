package app.activity;

/**
 * The encoder EncoderRegistry registers for j8, which has no fields: it writes nothing.
 */
public final class g4_2 implements m2.d {
    public static final g4_2 a = new g4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
