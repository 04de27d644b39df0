package app.activity;

/**
 * The encoder EncoderRegistry registers for j7, which has no fields: it writes nothing.
 */
public final class f3_2 implements m2.d {
    public static final f3_2 a = new f3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
