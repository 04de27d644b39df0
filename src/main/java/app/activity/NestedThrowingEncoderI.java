package app.activity;

import com.synoria.capture.assist.TextHelpers;

public final class NestedThrowingEncoderI implements m2.d {
    public static final NestedThrowingEncoderI INSTANCE = new NestedThrowingEncoderI();

    static {
        // Runs once, when INSTANCE is first read from registerEncoders, after INSTANCE is
        // assigned.
        a3.a_2.z(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class, new a_2(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        // Never returns normally; every value routed here fails.
        throw TextHelpers.classCastFor(raw);
    }
}
