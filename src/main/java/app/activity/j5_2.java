package app.activity;

/**
 * The encoder EncoderRegistry registers for i9, which has no fields: it writes nothing.
 */
public final class j5_2 implements m2.d {
    public static final j5_2 a = new j5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
