package app.sequence;

import o5.l_2;
import app.sequence.g_2;

import java.util.Iterator;

/**
 * Lazily yields source elements whose predicate result equals expected; false yields the rejected
 * ones.
 */
public final class FilteredSequence implements g_2 {
    public final g_2 source;
    public final boolean expected;
    public final l_2 predicate;

    public FilteredSequence(g_2 source, boolean expected, l_2 predicate) {
        this.source = source;
        this.expected = expected;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() { return new SequenceIterator(this); }
}
