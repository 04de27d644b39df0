/*
 * Lazy sequence keeping only source elements whose predicate result equals expected; each
 * iterator() call builds a fresh SequenceIterator over a new source iterator.
 */
package app.sequence;

import o5.l_2;
import kotlin.sequences.Sequence;

import java.util.Iterator;

public final class FilteredSequence implements Sequence {
    public final Sequence source;
    public final boolean expected;
    public final l_2 predicate;

    public FilteredSequence(Sequence source, boolean expected, l_2 predicate) {
        this.source = source;
        this.expected = expected;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() { return new SequenceIterator(this); }
}
