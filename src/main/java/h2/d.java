package h2;

/**
 * A task's cancellation listener: l() when the task is cancelled.
 */
public interface d {
    void l();
}
