// Stand-in for the text recognizer's protobuf-lite array list of repeated fields (ProtobufArrayList): the empty list e.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class dd<E> extends AbstractList<E> implements mc<E>, RandomAccess {
    public static final dd<Object> e = new dd<>(new Object[0]);

    private final Object[] elements;

    private dd(Object[] elements) {
        this.elements = elements;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
