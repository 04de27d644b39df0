package app.proto;

/**
 * The enum check AccessibilityHelper's message schema names for its mode field.
 */
public final class FailureKind {
    public static final FailureKind VERIFIER = new FailureKind();

    private FailureKind() {
    }
}
