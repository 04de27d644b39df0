package app.sequence;

import b5.s_2;
import app.sequence.g_2;

import java.util.Iterator;

// A sequence that yields nothing; drop always returns the same instance.
public final class EmptySequence implements g_2, SkippableSequence {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public g_2 drop(int n) { return INSTANCE; }

    @Override
    public Iterator iterator() {
        return s_2.b;
    }
}
