/*
 * Encoder that rejects every value: a throws the error TextHelpers.classCastFor builds from raw
 * and never uses builder. EncoderRegistry binds it to the l_2 key.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;

public final class NestedThrowingEncoderM implements m2.d {
    public static final NestedThrowingEncoderM INSTANCE = new NestedThrowingEncoderM();

    static {
        // Runs once when the class loads and registers the deepest chain among these encoders:
        // seven CompactSizeProvider maps around ChainStep(1), at levels 2 through 7.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        throw TextHelpers.classCastFor(raw);
    }
}
