/*
 * Failure kind for network errors; it only passes its message to FailureBase.
 */
package app.rules;

public final class NetworkFailure extends FailureBase {
  public NetworkFailure(String message) {
    super(message);
  }
}
