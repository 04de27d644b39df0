/*
 * Last-resort object encoder that always fails, reporting the canonical class name of the value it
 * could not encode.
 */
package json.encode;

import encoders.BiConsumerStub;
import com.google.firebase.encoders.EncodingException;
import encoders.ObjectEncoderContext;

public final class FallbackEncoder implements BiConsumerStub {

    public static final FallbackEncoder INSTANCE = new FallbackEncoder();

    @Override
    public final void encode(Object obj, ObjectEncoderContext objectEncoderContext) {
        // obj must be non-null; JsonValueWriter reaches this only after its own null check.
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }
}
