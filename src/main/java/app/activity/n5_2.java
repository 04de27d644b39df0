package app.activity;

/**
 * The encoder EncoderRegistry registers for n9, which has no fields: it writes nothing.
 */
public final class n5_2 implements m2.d {
    public static final n5_2 a = new n5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
