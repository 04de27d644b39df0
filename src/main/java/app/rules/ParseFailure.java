/*
 * Failure kind for parse errors, carrying only the message held by FailureBase.
 */
package app.rules;

public final class ParseFailure extends FailureBase {
  public ParseFailure(String message) {
    super(message);
  }
}
