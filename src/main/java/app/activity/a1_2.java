package app.activity;

/**
 * The encoder EncoderRegistry registers for RecordLoader, which has no fields: it writes nothing.
 */
public final class a1_2 implements m2.d {
    public static final a1_2 a = new a1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
