package app.activity;

/**
 * The encoder EncoderRegistry registers for ProfileParserKt, which has no fields: it writes nothing.
 */
public final class e2 implements m2.d {
    public static final e2 a = new e2();

    @Override
    public final void a(Object value, Object context) {
    }
}
