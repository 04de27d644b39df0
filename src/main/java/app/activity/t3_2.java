package app.activity;

/**
 * The encoder EncoderRegistry registers for w7, which has no fields: it writes nothing.
 */
public final class t3_2 implements m2.d {
    public static final t3_2 a = new t3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
