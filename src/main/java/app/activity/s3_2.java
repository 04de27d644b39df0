package app.activity;

/**
 * The encoder EncoderRegistry registers for v7, which has no fields: it writes nothing.
 */
public final class s3_2 implements m2.d {
    public static final s3_2 a = new s3_2();

    @Override
    public final void a(Object value, Object context) {
    }
}
