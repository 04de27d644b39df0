package app.ui;

import android.content.DialogInterface;

import com.synoria.capture.service.OverlayService;
import com.synoria.capture.ui.ShareReceiverActivity;

/**
 * Brings the overlay panel back and closes the activity when the dialog is
 * cancelled.
 */
public final class OverlayCancelListener implements DialogInterface.OnCancelListener {

    public final OverlayService svc;
    public final ShareReceiverActivity activity;

    public OverlayCancelListener(OverlayService svc, ShareReceiverActivity activity) {
        this.svc = svc;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        // Cancel covers back and cancel() rather than button clicks. The panel is brought back
        // before the activity finishes.
        int i = ShareReceiverActivity.defaultIndex;
        svc.bringPanelBack();
        activity.finish();
    }
}
