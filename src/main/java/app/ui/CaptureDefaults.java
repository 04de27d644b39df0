/*
 * Singleton holder for a shared default KeywordCache, built once with 8, 0.75f, true and 2, plus a
 * lock object.
 */
package app.ui;

import app.rules.KeywordCache;

public final class CaptureDefaults {

    public static final CaptureDefaults INSTANCE = new CaptureDefaults();

    public static final KeywordCache DEFAULT_CONFIG = new KeywordCache(8, 0.75f, true, 2);

    /** Guards DEFAULT_CONFIG. */
    public static final Object lock = new Object();
}
