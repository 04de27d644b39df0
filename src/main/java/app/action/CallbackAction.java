/*
 * Acts on a shared Guard in one of two ways chosen by the int. Visibility 0 runs the guard's
 * pending task, and any other value sets its current field to null and then calls refresh.
 */
package app.action;

public final class CallbackAction implements o5.a_2 {
    public final int visibility;
    public final Guard owner;

    public CallbackAction(Guard guard, int i) {
        this.visibility = i;
        this.owner = guard;
    }

    @Override
    public final Object a() {
        switch (this.visibility) {
            case 0:
                o5.a_2 task = this.owner.pending;
                // When no pending task is set, nothing runs and Unit is still returned.
                if (task != null) {
                    task.a();
                }
                return kotlin.Unit.INSTANCE;
            default:
                this.owner.current = null;
                this.owner.refresh();
                return kotlin.Unit.INSTANCE;
        }
    }
}
