package app.activity;

/**
 * The encoder EncoderRegistry registers for ba, which has no fields: it writes nothing.
 */
public final class i5_2 implements m2.d {
    public static final i5_2 a = new i5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
