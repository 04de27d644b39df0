package app.activity;

/**
 * The encoder EncoderRegistry registers for CharFilter, which has no fields: it writes nothing.
 */
public final class e1_2 implements m2.d {
    public static final e1_2 a = new e1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
