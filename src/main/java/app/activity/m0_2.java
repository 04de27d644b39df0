package app.activity;

/**
 * The encoder EncoderRegistry registers for DefaultShortcuts, which has no fields: it writes nothing.
 */
public final class m0_2 implements m2.d {
    public static final m0_2 a = new m0_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
