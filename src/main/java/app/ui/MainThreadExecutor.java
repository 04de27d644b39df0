/*
 * An executor that runs each command by posting it to the attach controller's main handler, so
 * execute returns before the command runs.
 */
package app.ui;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final AttachController handler;

    public MainThreadExecutor(AttachController handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable command) {
        handler.mainHandler.post(command);
    }
}
