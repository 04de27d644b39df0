package app.activity;

/**
 * The encoder EncoderRegistry registers for IconBitmapKt, which has no fields: it writes nothing.
 */
public final class l0_2 implements m2.d {
    public static final l0_2 a = new l0_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
