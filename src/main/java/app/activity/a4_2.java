package app.activity;

/**
 * The encoder EncoderRegistry registers for d8, which has no fields: it writes nothing.
 */
public final class a4_2 implements m2.d {
    public static final a4_2 a = new a4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
