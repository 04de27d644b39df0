package app.activity;

/**
 * The encoder EncoderRegistry registers for g9, which has no fields: it writes nothing.
 */
public final class d5_2 implements m2.d {
    public static final d5_2 a = new d5_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
