// Stand-in for the text recognizer's protobuf-lite message schema (RawMessageInfo), its constructor only.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class ed {
    private final gc defaultInstance;
    private final String info;
    private final Object[] objects;

    public ed(gc defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
