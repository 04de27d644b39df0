package app.sequence;

import app.sequence.g_2;

/**
 * drop(n) returns another g_2; the implementors here return themselves or a rebounded copy.
 */
public interface SkippableSequence extends g_2 {
    g_2 drop(int n);
}
