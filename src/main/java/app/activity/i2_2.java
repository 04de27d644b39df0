package app.activity;

/**
 * The encoder EncoderRegistry registers for TransportLog, which has no fields: it writes nothing.
 */
public final class i2_2 implements m2.d {
    public static final i2_2 a = new i2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
