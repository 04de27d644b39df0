package app.activity;

/**
 * The encoder EncoderRegistry registers for n8, which has no fields: it writes nothing.
 */
public final class k4_2 implements m2.d {
    public static final k4_2 a = new k4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
