package app.activity;

/**
 * The encoder EncoderRegistry registers for CoroutineRunnerKt, which has no fields: it writes nothing.
 */
public final class g2_2 implements m2.d {
    public static final g2_2 a = new g2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
