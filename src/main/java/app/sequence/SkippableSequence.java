package app.sequence;

import kotlin.sequences.Sequence;

/**
 * drop(n) returns another Sequence; the implementors here return themselves or a rebounded copy.
 */
public interface SkippableSequence extends Sequence {
    Sequence drop(int n);
}
