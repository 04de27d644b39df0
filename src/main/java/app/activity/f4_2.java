package app.activity;

/**
 * The encoder EncoderRegistry registers for i8, which has no fields: it writes nothing.
 */
public final class f4_2 implements m2.d {
    public static final f4_2 a = new f4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
