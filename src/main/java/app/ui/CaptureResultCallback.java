/*
 * Receives a capture result as a bitmap, a text and a third string, and turns it into a
 * TextAttachment for the stored callback. With no bitmap, the callback runs at once with empty
 * text, null and the third string. With a bitmap, the work moves to a SuspendAction coroutine
 * launched on the panel's scope.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.Toast;

import app.media.TextAttachment;
import app.util.ExceptionUtils;
import kotlin.Unit;
import o5.q_2;

public final class CaptureResultCallback implements q_2 {
    public final ActionLambda3 callback;
    public final CaptureFormPanel host;

    public CaptureResultCallback(ActionLambda3 actionLambda3, CaptureFormPanel captureFormPanel) {
        this.callback = actionLambda3;
        this.host = captureFormPanel;
    }

    @Override
    public final Object c(Object obj, Object obj2, Object obj3) {
        Bitmap bitmap = (Bitmap) obj;
        String str = (String) obj2;
        String str2 = (String) obj3;
        ActionLambda3 actionLambda3 = this.callback;
        if (bitmap == null) {
            actionLambda3.invoke(new TextAttachment("", null, str2));
        } else {
            CaptureFormPanel captureFormPanel2 = this.host;
            // The toast shows only when no text came with the bitmap. A toast failure is swallowed
            // through ExceptionUtils.toFailure, so the coroutine still launches.
            if (str == null) {
                try {
                    Toast.makeText(captureFormPanel2.getContext(), "Reading the screen…", 0).show();
                } catch (Throwable failure) {
                    ExceptionUtils.toFailure(failure);
                }
            }
            kotlinx.coroutines.BuildersKt.launch(captureFormPanel2.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SuspendAction(str, actionLambda3, captureFormPanel2, bitmap, null));
        }
        return Unit.INSTANCE;
    }
}
