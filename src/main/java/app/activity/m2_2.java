package app.activity;

/**
 * The encoder EncoderRegistry registers for SideRailMessages, which has no fields: it writes nothing.
 */
public final class m2_2 implements m2.d {
    public static final m2_2 a = new m2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
