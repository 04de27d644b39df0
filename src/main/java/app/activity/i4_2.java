package app.activity;

/**
 * The encoder EncoderRegistry registers for l8, which has no fields: it writes nothing.
 */
public final class i4_2 implements m2.d {
    public static final i4_2 a = new i4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
