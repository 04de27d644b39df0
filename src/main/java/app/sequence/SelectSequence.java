package app.sequence;

import o5.l_2;
import app.sequence.g_2;

import java.util.Iterator;

public final class SelectSequence implements g_2 {
    public final int mode;
    public final g_2 source;
    public final l_2 transform;

    public SelectSequence(g_2 source, l_2 transform, int mode) {
        this.mode = mode;
        this.source = source;
        this.transform = transform;
    }
    @Override
    public Iterator iterator() {
        // Mode 0 uses transform as a predicate and stops at the first false. Other modes map every
        // element.
        switch (mode) {
            case 0: return new SequenceIterator(this);
            default: return new MappingIterator(this);
        }
    }
}
