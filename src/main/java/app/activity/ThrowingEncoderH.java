/*
 * Encoder that rejects every value by throwing TextHelpers.classCastFor(raw); EncoderRegistry
 * binds it to the fa key.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;

public final class ThrowingEncoderH implements m2.d {
    public static final ThrowingEncoderH INSTANCE = new ThrowingEncoderH();

    static {
        // Loading the class registers one CompactSizeProvider map holding ChainStep(1), with no
        // nesting.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        throw TextHelpers.classCastFor(raw);
    }
}
