package app.activity;

/**
 * The encoder EncoderRegistry registers for o8, which has no fields: it writes nothing.
 */
public final class l4_2 implements m2.d {
    public static final l4_2 a = new l4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
