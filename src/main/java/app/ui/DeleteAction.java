/*
 * Wraps a task and runs it, with extra handling picked by kind. Kind 6 expects a Boolean back and
 * raises IOException when it is false. Kind 7, which the RecordSaver constructor sets, swallows
 * anything the task throws. Kind 9 posts ActionMapper(0) to the capture hub session before running
 * the task. Every other kind just runs the task, and run returns Unit whenever it completes
 * normally.
 */
package app.ui;

import app.capture.model.RecordSaver;
import app.settings2.ActionMapper;
import app.settings2.CaptureHub;
import app.util.ExceptionUtils;
import kotlin.Unit;
import functions.Task;
import java.io.IOException;

public final class DeleteAction implements Task {
    public final int kind;
    public final Task action;

    public DeleteAction(Task action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    public DeleteAction(RecordSaver recordSaver, Task action) {
        this.kind = 7;
        this.action = action;
    }

    @Override
    public final Object run() {
        int i = this.kind;
        switch (i) {
            case 0: {
                this.action.run();
                break;
            }
            case 1: {
                this.action.run();
                break;
            }
            case 2: {
                this.action.run();
                break;
            }
            case 3: {
                this.action.run();
                break;
            }
            case 4: {
                this.action.run();
                break;
            }
            case 5: {
                this.action.run();
                break;
            }
            case 6: {
                Object result = this.action.run();
                // A null or non-Boolean return throws here, as NullPointerException or
                // ClassCastException, before the deleted check.
                boolean deleted = ((Boolean) result).booleanValue();
                if (!deleted) {
                    // sneakyThrow lets the checked IOException leave run, even though run does not
                    // declare it.
                    throw sneakyThrow(new IOException("not deleted"));
                }
                break;
            }
            case 7: {
                Task task = this.action;
                try {
                    task.run();
                } catch (Throwable t3) {
                    // The failure value is discarded, so in this kind any error from the task ends
                    // quietly and run still returns Unit.
                    ExceptionUtils.toFailure(t3);
                }
                break;
            }
            case 8: {
                this.action.run();
                break;
            }
            case 9: {
                // The post happens before the task runs, so it is sent even if the task then
                // throws.
                CaptureHub.INSTANCE.getSession().post(new ActionMapper(0));
                this.action.run();
                break;
            }
            default: {
                this.action.run();
                break;
            }
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
