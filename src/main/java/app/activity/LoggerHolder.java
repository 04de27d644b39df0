/*
 * Holds a zero constant; loading the class looks up a logger and discards it.
 */
package app.activity;

import java.util.logging.Logger;

public abstract class LoggerHolder {
    public static final int NONE = 0;

    static {
        Logger.getLogger(LoggerHolder.class.getName());
    }
}
