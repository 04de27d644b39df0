package app.sequence;

import kotlin.sequences.Sequence;

import java.util.Iterator;

// A sequence bounded to its first `count` elements. `drop` returns this sequence
// when `n >= count`, otherwise a sequence over the same source bounded to `n`.
public final class TakeSequence implements Sequence, SkippableSequence {
    public final Sequence source;
    public final int count;

    public TakeSequence(Sequence source, int count) {
        this.source = source;
        this.count = count;
        // Zero is allowed and gives an empty bound; a negative count throws here.
        if (count < 0) throw new IllegalArgumentException(("count must be non-negative, but was " + count + '.').toString());
    }

    @Override
    public Sequence drop(int n) {
        // With count 5, drop(8) keeps this and drop(3) bounds to 3. A negative n reaches the
        // constructor and throws.
        if (n >= count) {
            return this;
        } else {
            return new TakeSequence(source, n);
        }
    }

    @Override
    public Iterator iterator() { return kotlin.sequences.SequencesKt.take(source, count).iterator(); }
}
