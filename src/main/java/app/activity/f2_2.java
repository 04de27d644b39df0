package app.activity;

/**
 * The encoder EncoderRegistry registers for m6, which has no fields: it writes nothing.
 */
public final class f2_2 implements m2.d {
    public static final f2_2 a = new f2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
