package app.activity;

/**
 * The encoder EncoderRegistry registers for h7, which has no fields: it writes nothing.
 */
public final class d3_2 implements m2.d {
    public static final d3_2 a = new d3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
