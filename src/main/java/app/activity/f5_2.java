package app.activity;

/**
 * The encoder EncoderRegistry registers for y9, which has no fields: it writes nothing.
 */
public final class f5_2 implements m2.d {
    public static final f5_2 a = new f5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
