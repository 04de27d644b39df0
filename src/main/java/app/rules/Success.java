package app.rules;

/**
 * The undo went through; the message says what was removed.
 */
public final class Success extends FailureBase {
  public Success(String message) {
    super(message);
  }
}
