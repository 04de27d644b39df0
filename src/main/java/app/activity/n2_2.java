package app.activity;

/**
 * The encoder EncoderRegistry registers for CalendarFormatKt, which has no fields: it writes nothing.
 */
public final class n2_2 implements m2.d {
    public static final n2_2 a = new n2_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
