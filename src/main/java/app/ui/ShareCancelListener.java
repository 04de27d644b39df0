/*
 * Cancel listener for a dialog shown by ShareReceiverActivity that finishes the activity. The
 * constructor's variant only picks a switch branch. Both branches call finish, so a variant of 0,
 * 1 or any other value closes the activity the same way.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.synoria.capture.ui.ShareReceiverActivity;

public final class ShareCancelListener implements DialogInterface.OnCancelListener {
    public final int variant;
    public final ShareReceiverActivity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.variant) {
            case 0:
                Activity activity = this.activity;
                int i = ShareReceiverActivity.defaultIndex;
                activity.finish();
                break;
            default:
                Activity activity2 = this.activity;
                int i2 = ShareReceiverActivity.defaultIndex;
                activity2.finish();
                break;
        }
    }

    public ShareCancelListener(ShareReceiverActivity shareReceiverActivity, int i) {
        this.variant = i;
        this.activity = shareReceiverActivity;
    }
}
