package app.activity;

/**
 * The encoder EncoderRegistry registers for ActivityPlaceholderW9, which has no fields: it writes nothing.
 */
public final class n3_2 implements m2.d {
    public static final n3_2 a = new n3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
