package app.util;

/**
 * The timing of a logged operation: whether it is still running and whether its timer ticks.
 */
public final class Clock {
    public boolean running;
    public Boolean ticking;
}
