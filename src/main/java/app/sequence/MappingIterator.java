/*
 * Iterator that passes each source element through the SelectSequence's transform as it is
 * returned; it filters nothing, so it yields exactly as many elements as the source.
 */
package app.sequence;

import p5.a_2;

import java.util.Iterator;

public final class MappingIterator implements Iterator, a_2 {
    public final SelectSequence sequence;
    public final Iterator iterator;

    public MappingIterator(SelectSequence sequence) {
        this.sequence = sequence;
        // The source iterator is opened once here, so each MappingIterator walks the source
        // independently.
        this.iterator = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() { return iterator.hasNext(); }

    @Override
    public Object next() { return sequence.transform.e(iterator.next()); }

    @Override
    public void remove() { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
}
