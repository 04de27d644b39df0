package app.activity;

/**
 * The encoder EncoderRegistry registers for GoogleCalendarStatus, which has no fields: it writes nothing.
 */
public final class j1_2 implements m2.d {
    public static final j1_2 a = new j1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
