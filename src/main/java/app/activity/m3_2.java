package app.activity;

/**
 * The encoder EncoderRegistry registers for r7, which has no fields: it writes nothing.
 */
public final class m3_2 implements m2.d {
    public static final m3_2 a = new m3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
