package app.activity;

/**
 * The encoder EncoderRegistry registers for MatchFinder, which has no fields: it writes nothing.
 */
public final class d1 implements m2.d {
    public static final d1 a = new d1();

    @Override
    public final void a(Object value, Object context) {
    }
}
