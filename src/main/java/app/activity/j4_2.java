package app.activity;

/**
 * The encoder EncoderRegistry registers for m8, which has no fields: it writes nothing.
 */
public final class j4_2 implements m2.d {
    public static final j4_2 a = new j4_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
