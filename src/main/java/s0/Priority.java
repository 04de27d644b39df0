package s0;

/**
 * How soon a log entry should go out.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
