package app.ui;

import app.dispatch.ErrorTask;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CoroutineErrorHandler extends f5.a_2 implements CoroutineExceptionHandler {
    public final CaptureFormPanel host;

    public CoroutineErrorHandler(CaptureFormPanel captureFormPanel) {
        super(u5.t_2.b);
        this.host = captureFormPanel;
    }

    // Hands the failure to the panel on its own handler thread.
    @Override
    public final void j(Throwable th) {
        CaptureFormPanel captureFormPanel = this.host;
        // The throwable is posted to the panel's handler wrapped in ErrorTask with code 2, rather
        // than handled inline here.
        captureFormPanel.handler.post(new ErrorTask(captureFormPanel, 2, th));
    }
}
