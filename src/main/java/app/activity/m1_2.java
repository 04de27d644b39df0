package app.activity;

/**
 * The encoder EncoderRegistry registers for TextJsonKt, which has no fields: it writes nothing.
 */
public final class m1_2 implements m2.d {
    public static final m1_2 a = new m1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
