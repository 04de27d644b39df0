package app.rules;

// Base of the failure kinds; carries a message.
public abstract class FailureBase {
  /**
   * Stored as given; the subclasses add no further state.
   */
  public final String message;

  public FailureBase(String message) {
    this.message = message;
  }
}
