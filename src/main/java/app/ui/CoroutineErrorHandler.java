package app.ui;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CoroutineErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final CaptureFormPanel host;

    public CoroutineErrorHandler(CaptureFormPanel captureFormPanel) {
        super(CoroutineExceptionHandler.Key);
        this.host = captureFormPanel;
    }

    // Hands the failure to the panel on its own handler thread.
    @Override
    public final void handleException(CoroutineContext context, Throwable th) {
        CaptureFormPanel captureFormPanel = this.host;
        // The throwable is posted to the panel's handler and shown as its error notice, rather
        // than handled inline here.
        captureFormPanel.handler.post(() -> captureFormPanel.showError(th));
    }
}
