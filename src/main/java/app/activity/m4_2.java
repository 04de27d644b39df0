package app.activity;

/**
 * The encoder EncoderRegistry registers for s8, which has no fields: it writes nothing.
 */
public final class m4_2 implements m2.d {
    public static final m4_2 a = new m4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
