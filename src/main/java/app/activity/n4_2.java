package app.activity;

/**
 * The encoder EncoderRegistry registers for p8, which has no fields: it writes nothing.
 */
public final class n4_2 implements m2.d {
    public static final n4_2 a = new n4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
