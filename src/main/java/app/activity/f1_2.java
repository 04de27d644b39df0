package app.activity;

/**
 * The encoder EncoderRegistry registers for c0_2, which has no fields: it writes nothing.
 */
public final class f1_2 implements m2.d {
    public static final f1_2 a = new f1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
