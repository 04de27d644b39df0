package app.activity;

/**
 * The encoder EncoderRegistry registers for RecordValues, which has no fields: it writes nothing.
 */
public final class c1_2 implements m2.d {
    public static final c1_2 a = new c1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
