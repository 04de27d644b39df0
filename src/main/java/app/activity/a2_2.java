package app.activity;

/**
 * The encoder EncoderRegistry registers for h6, which has no fields: it writes nothing.
 */
public final class a2_2 implements m2.d {
    public static final a2_2 a = new a2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
