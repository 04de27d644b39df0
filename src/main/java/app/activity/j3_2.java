package app.activity;

/**
 * The encoder EncoderRegistry registers for p7, which has no fields: it writes nothing.
 */
public final class j3_2 implements m2.d {
    public static final j3_2 a = new j3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
