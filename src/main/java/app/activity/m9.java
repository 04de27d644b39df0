package app.activity;

import app.util.Clock;

/**
 * The timing part of the logged event.
 */
public final class m9 {
    public final Clock clock;

    public m9(Clock clock) {
        this.clock = clock;
    }
}
