/*
 * Sequence over a source plus an l_2 function, where mode picks the iterator: mode 0 uses the
 * function as a Boolean test through SequenceIterator, and any other mode maps elements through
 * MappingIterator.
 */
package app.sequence;

import o5.l_2;
import kotlin.sequences.Sequence;

import java.util.Iterator;

public final class SelectSequence implements Sequence {
    public final int mode;
    public final Sequence source;
    public final l_2 transform;

    public SelectSequence(Sequence source, l_2 transform, int mode) {
        this.mode = mode;
        this.source = source;
        this.transform = transform;
    }
    @Override
    public Iterator iterator() {
        switch (mode) {
            case 0: return new SequenceIterator(this);
            default: return new MappingIterator(this);
        }
    }
}
