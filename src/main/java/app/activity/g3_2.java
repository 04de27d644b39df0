package app.activity;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * The encoder EncoderRegistry registers for l7: writes its event's context.
 */
public final class g3_2 implements m2.d {
    public static final g3_2 a = new g3_2();
    private static final FieldDescriptor CONTEXT = FieldDescriptor.of("context");

    @Override
    public final void a(Object value, Object context) throws IOException {
        ((ObjectEncoderContext) context).add(CONTEXT, ((l7) value).event.context);
    }
}
