/*
 * Encoder that rejects every value: a throws the class-cast error TextHelpers.classCastFor builds
 * from raw and ignores builder. EncoderRegistry binds it to MathUtils.
 */
package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import com.synoria.capture.assist.TextHelpers;

public final class NestedThrowingEncoderA implements m2.d {
    public static final NestedThrowingEncoderA INSTANCE = new NestedThrowingEncoderA();

    static {
        // Runs once when the class loads: builds five CompactSizeProvider maps with ChainStep(1)
        // innermost, nested at levels 2 to 5, and registers the outermost with AssistUtils.
        AssistUtils.register(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class,
                AssistUtils.nest(AssistUtils.newClassMap(CompactSizeProvider.class, new ChainStep(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void a(Object raw, Object builder) {
        throw TextHelpers.classCastFor(raw);
    }
}
