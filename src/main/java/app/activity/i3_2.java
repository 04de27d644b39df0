package app.activity;

/**
 * The encoder EncoderRegistry registers for n7, which has no fields: it writes nothing.
 */
public final class i3_2 implements m2.d {
    public static final i3_2 a = new i3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
