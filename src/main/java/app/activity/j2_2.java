package app.activity;

/**
 * The encoder EncoderRegistry registers for SliderLayoutKt, which has no fields: it writes nothing.
 */
public final class j2_2 implements m2.d {
    public static final j2_2 a = new j2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
