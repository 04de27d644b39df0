package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.bc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;

/**
 * The builder of ScriptInfoMessage and ScriptListMessage, made from their default instance.
 */
public final class MessageBuilder extends bc {
    public MessageBuilder(gc inner) {
        super(inner);
    }
}
