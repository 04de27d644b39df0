package app.util;

/**
 * The options a logger is made for (FontFileUtil.getInstance sets both required ones); options
 * that are alike share one logger.
 */
public final class LoggingOptions {
    @Override
    public boolean equals(Object other) {
        return other instanceof LoggingOptions;
    }

    @Override
    public int hashCode() {
        return LoggingOptions.class.hashCode();
    }
}
