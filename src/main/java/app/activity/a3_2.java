package app.activity;

/**
 * The encoder EncoderRegistry registers for ActivityPlaceholderV9, which has no fields: it writes nothing.
 */
public final class a3_2 implements m2.d {
    public static final a3_2 a = new a3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
