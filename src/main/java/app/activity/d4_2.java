package app.activity;

/**
 * The encoder EncoderRegistry registers for g8, which has no fields: it writes nothing.
 */
public final class d4_2 implements m2.d {
    public static final d4_2 a = new d4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
