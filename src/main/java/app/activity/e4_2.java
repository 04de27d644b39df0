package app.activity;

/**
 * The encoder EncoderRegistry registers for h8, which has no fields: it writes nothing.
 */
public final class e4_2 implements m2.d {
    public static final e4_2 a = new e4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
