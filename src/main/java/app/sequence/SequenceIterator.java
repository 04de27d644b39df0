/*
 * Lazy iterator whose constructor fixes its behaviour. Over a FilteredSequence it skips elements
 * until the predicate result equals expected. Over a SelectSequence it yields leading elements
 * while the function returns true and stops at the first false. hasNext and next share a
 * look-ahead where state -1 means not yet computed, 1 means nextValue holds the pending element,
 * and 0 means finished.
 */
package app.sequence;

import p5.a_2;
import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SequenceIterator implements Iterator, a_2 {
    public final int mode;
    public final Sequence source;
    public final Iterator iterator;
    public Object nextValue;
    public int state;

    public SequenceIterator(FilteredSequence filteredSequence) { mode = 0; source = filteredSequence; iterator = filteredSequence.source.iterator(); this.state = -1; }

    public void advanceMatching() {
        FilteredSequence sequence = (FilteredSequence) source;
        while (iterator.hasNext()) {
            Object value = iterator.next();
            boolean predicateResult = ((Boolean) sequence.predicate.e(value)).booleanValue();
            // Example: with expected false and the test "is even", source 1,2,3 buffers 1, then 3
            // on the next advance.
            if (predicateResult == sequence.expected) {
                this.nextValue = value;
                this.state = 1;
                return;
            }
        }

        this.state = 0;
    }
    public SequenceIterator(SelectSequence selectSequence) { mode = 1; source = selectSequence; iterator = selectSequence.source.iterator(); this.state = -1; }

    /**
     * One rejected element ends iteration: for 2,4,5,6 under "is even" it yields 2 and 4, then
     * state 0 stops it before 6.
     */
    public void advanceIfTrue() {
        if (!iterator.hasNext()) {
            this.state = 0;
            return;
        }

        Object value = iterator.next();
        o5.l_2 predicate = ((SelectSequence) source).transform;
        boolean include = ((Boolean) predicate.e(value)).booleanValue();
        if (include) {
            this.state = 1;
            this.nextValue = value;
            return;
        }

        // State 0 is terminal, since both methods advance only from -1, so this iterator reads no
        // further source elements.
        this.state = 0;
    }

    @Override
    public boolean hasNext() {
        switch (mode) {
            case 0: {
                // Repeated hasNext calls advance only once, leaving the buffered element in place.
                if (this.state == -1) {
                    this.advanceMatching();
                }

                return this.state == 1;
            }
            default: {
                if (this.state == -1) {
                    this.advanceIfTrue();
                }

                return this.state == 1;
            }
        }
    }

    @Override
    public Object next() {
        switch (mode) {
            case 0: {
                if (this.state == -1) {
                    this.advanceMatching();
                }

                if (this.state == 0) {
                    throw new NoSuchElementException();
                } else {
                    Object value = this.nextValue;
                    // Clearing the slot releases the returned element, and resetting to -1 makes
                    // the next call fetch the following one.
                    this.nextValue = null;
                    this.state = -1;
                    return value;
                }
            }
            default: {
                if (this.state == -1) {
                    this.advanceIfTrue();
                }

                if (this.state == 0) {
                    throw new NoSuchElementException();
                } else {
                    Object value = this.nextValue;
                    this.nextValue = null;
                    this.state = -1;
                    return value;
                }
            }
        }
    }

    @Override
    public void remove() {
        switch (mode) {
            case 0: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            default: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
    }
}
