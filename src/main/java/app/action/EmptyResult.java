package app.action;

import app.util.Outcome;

// Shared outcome that carries no value.
public final class EmptyResult extends Outcome {
    /**
     * One shared instance to reuse rather than allocating a new empty outcome.
     */
    public static final EmptyResult INSTANCE = new EmptyResult();
}
