package app.activity;

/**
 * The encoder EncoderRegistry registers for x7, which has no fields: it writes nothing.
 */
public final class u3_2 implements m2.d {
    public static final u3_2 a = new u3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
