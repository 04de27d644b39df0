package app.activity;

/**
 * The encoder EncoderRegistry registers for h0_2, which has no fields: it writes nothing.
 */
public final class l1_2 implements m2.d {
    public static final l1_2 a = new l1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
