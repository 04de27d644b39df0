package app.activity;

/**
 * The encoder EncoderRegistry registers for CalendarEventKt, which has no fields: it writes nothing.
 */
public final class n1_2 implements m2.d {
    public static final n1_2 a = new n1_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
