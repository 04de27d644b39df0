package app.activity;

/**
 * The encoder EncoderRegistry registers for FollowUpActions, which has no fields: it writes nothing.
 */
public final class k1_2 implements m2.d {
    public static final k1_2 a = new k1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
