/*
 * Immutable pairing of an AgendaData state with an active flag and a label, all fixed at
 * construction.
 */
package app.activity3;

public final class TaskRecord {
  public final boolean active;

  public final String label;

  public final AgendaData state;

  public TaskRecord(AgendaData state, boolean active, String label) {
    this.state = state;
    this.active = active;
    this.label = label;
  }
}
