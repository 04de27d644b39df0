package app.odoo.sync;

/**
 * A token from nextValue stays current only until the next nextValue call replaces it.
 */
public final class Sequence {
    public long counter;

    /** Whether [token] is still the current value. */
    public final synchronized boolean matches(long token) {
        return token == counter;
    }

    /** Advance to and return the next value. */
    public final synchronized long nextValue() {
        counter = counter + 1L;
        return counter;
    }
}
