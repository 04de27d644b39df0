package app.activity;

/**
 * The encoder EncoderRegistry registers for SetupParserKt, which has no fields: it writes nothing.
 */
public final class c2_2 implements m2.d {
    public static final c2_2 a = new c2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
