/*
 * Failure kind for validation errors, holding just the message passed to FailureBase.
 */
package app.rules;

public final class ValidationFailure extends FailureBase {
  public ValidationFailure(String message) {
    super(message);
  }
}
