package app.activity;

/**
 * The encoder EncoderRegistry registers for d9, which has no fields: it writes nothing.
 */
public final class a5_2 implements m2.d {
    public static final a5_2 a = new a5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
