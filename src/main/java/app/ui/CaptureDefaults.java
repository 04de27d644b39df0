package app.ui;

import app.rules.LruMap;

public final class CaptureDefaults {

    public static final CaptureDefaults INSTANCE = new CaptureDefaults();

    /**
     * Created once, when the class loads, and shared by every caller.
     */
    public static final LruMap DEFAULT_CONFIG = new LruMap(8, 0.75f, true, 2);
}
