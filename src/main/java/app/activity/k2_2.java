package app.activity;

/**
 * The encoder EncoderRegistry registers for AbstractPlaceholderT9, which has no fields: it writes nothing.
 */
public final class k2_2 implements m2.d {
    public static final k2_2 a = new k2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
