package app.sequence;

import kotlin.sequences.Sequence;

import java.util.Iterator;

// A sequence that yields nothing; drop always returns the same instance.
public final class EmptySequence implements Sequence, SkippableSequence {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public Sequence drop(int n) { return INSTANCE; }

    @Override
    public Iterator iterator() {
        return java.util.Collections.emptyIterator();
    }
}
