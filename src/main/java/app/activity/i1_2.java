package app.activity;

/**
 * The encoder EncoderRegistry registers for IconEmoji, which has no fields: it writes nothing.
 */
public final class i1_2 implements m2.d {
    public static final i1_2 a = new i1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
