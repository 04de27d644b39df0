// Stand-in for the text recognizer's protobuf-lite list type of repeated fields (Internal.ProtobufList).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.List;

public interface mc<E> extends List<E> {
}
