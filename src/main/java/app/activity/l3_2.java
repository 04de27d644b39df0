package app.activity;

/**
 * The encoder EncoderRegistry registers for q7, which has no fields: it writes nothing.
 */
public final class l3_2 implements m2.d {
    public static final l3_2 a = new l3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
