package app.activity;

/**
 * The encoder EncoderRegistry registers for RecordEditor, which has no fields: it writes nothing.
 */
public final class b1_2 implements m2.d {
    public static final b1_2 a = new b1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
