package app.activity;

import com.synoria.capture.assist.TextHelpers;

public final class ThrowingEncoderL implements m2.d {
    public static final ThrowingEncoderL INSTANCE = new ThrowingEncoderL();

    static {
        // Runs once, when INSTANCE is first read.
        a3.a_2.z(a3.a_2.r(d.class, a3.a_2.i(a3.a_2.r(d.class, new a_2(1)), 2)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        // Never returns normally; encoding here always fails.
        throw TextHelpers.classCastFor(raw);
    }
}
