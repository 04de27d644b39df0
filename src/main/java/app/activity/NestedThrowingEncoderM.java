package app.activity;

import com.synoria.capture.assist.TextHelpers;

public final class NestedThrowingEncoderM implements m2.d {
    public static final NestedThrowingEncoderM INSTANCE = new NestedThrowingEncoderM();

    static {
        // Runs once, when INSTANCE is first read from registerEncoders, after INSTANCE is
        // assigned.
        a3.a_2.z(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class, new a_2(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        // Never returns normally; every value routed to this encoder fails.
        throw TextHelpers.classCastFor(raw);
    }
}
