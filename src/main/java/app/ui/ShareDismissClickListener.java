/*
 * Click listener that finishes ShareReceiverActivity whichever button was clicked, since the which
 * index is never read. The variant set in the constructor selects a branch, but both branches call
 * finish, so every variant has the same effect.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.synoria.capture.ui.ShareReceiverActivity;

public final class ShareDismissClickListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final ShareReceiverActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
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

    public ShareDismissClickListener(ShareReceiverActivity shareReceiverActivity, int i) {
        this.variant = i;
        this.activity = shareReceiverActivity;
    }
}
