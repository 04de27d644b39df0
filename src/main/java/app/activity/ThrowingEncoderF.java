package app.activity;

import com.synoria.capture.assist.TextHelpers;

public final class ThrowingEncoderF implements m2.d {
    public static final ThrowingEncoderF INSTANCE = new ThrowingEncoderF();

    static {
        // Runs once, when INSTANCE is first read.
        a3.a_2.z(a3.a_2.r(d.class, new a_2(1)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        // Never returns normally; encoding here always fails.
        throw TextHelpers.classCastFor(raw);
    }
}
