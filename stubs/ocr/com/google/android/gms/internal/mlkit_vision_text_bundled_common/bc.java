// Stand-in for the text recognizer's protobuf-lite builder base (GeneratedMessageLite.Builder), its constructor only.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class bc {
    /** The message being built: a new instance of the default instance's type (action 4). */
    protected final gc instance;

    protected bc(gc defaultInstance) {
        this.instance = (gc) defaultInstance.i(4, null);
    }
}
