package app.util;

/**
 * The timing part of a logged event.
 */
public final class ClockHolder {
    public final Clock clock;

    public ClockHolder(Clock clock) {
        this.clock = clock;
    }
}
