package app.activity;

/**
 * The encoder EncoderRegistry registers for aa, which has no fields: it writes nothing.
 */
public final class h5_2 implements m2.d {
    public static final h5_2 a = new h5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
