package app.activity;

/**
 * The encoder EncoderRegistry registers for j9, which has no fields: it writes nothing.
 */
public final class k5_2 implements m2.d {
    public static final k5_2 a = new k5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
