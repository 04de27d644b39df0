package app.rules;

/**
 * The undo could not be carried out (Odoo unreachable or refusing); the record may still be there.
 */
public final class UndoFailed extends FailureBase {
  public UndoFailed(String message) {
    super(message);
  }
}
