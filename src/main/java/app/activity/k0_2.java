package app.activity;

/**
 * The encoder EncoderRegistry registers for ShortcutPublisher, which has no fields: it writes nothing.
 */
public final class k0_2 implements m2.d {
    public static final k0_2 a = new k0_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
