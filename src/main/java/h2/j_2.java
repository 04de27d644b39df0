package h2;

/**
 * A task's completion source: a the task, whose i() marks it done.
 */
public final class j_2 {
    public final Task a;

    public j_2(Task task) {
        this.a = task;
    }

    public interface Task {
        void i();
    }
}
