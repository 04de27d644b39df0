package app.activity;

/**
 * The encoder EncoderRegistry registers for h9, which has no fields: it writes nothing.
 */
public final class e5_2 implements m2.d {
    public static final e5_2 a = new e5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
