package app.activity;

import com.synoria.capture.assist.TextHelpers;

public final class NestedThrowingEncoderS implements m2.d {
    public static final NestedThrowingEncoderS INSTANCE = new NestedThrowingEncoderS();

    static {
        // Runs once, when INSTANCE is first read from registerEncoders.
        a3.a_2.z(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class,
                a3.a_2.i(a3.a_2.r(d.class, new a_2(1)), 2)), 3)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        // Never returns normally; every value routed here fails.
        throw TextHelpers.classCastFor(raw);
    }
}
