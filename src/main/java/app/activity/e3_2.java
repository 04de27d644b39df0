package app.activity;

/**
 * The encoder EncoderRegistry registers for i7, which has no fields: it writes nothing.
 */
public final class e3_2 implements m2.d {
    public static final e3_2 a = new e3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
