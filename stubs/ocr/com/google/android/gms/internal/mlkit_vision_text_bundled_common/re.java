// Stand-in for a message builder of the text recognizer's protobuf-lite messages, its constructor only.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class re extends bc {
    public re(gc defaultInstance) {
        super(defaultInstance);
    }
}
