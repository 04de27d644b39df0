/*
 * Dialog click handler on the share receiver screen that either adds the shared content to the
 * current capture through ShareReceiverActivity.addSharedToCapture or starts a new capture flow
 * with a lead built from that content. Kind and isAlternate together pick the path: kind 0 adds
 * when isAlternate is set, other kinds add when it is not, so the two kinds are mirror images. The
 * clicked button index is not consulted.
 */
package app.ui;

import android.content.DialogInterface;

import app.attachment.SharedContent;
import app.text2.StringUtils;
import app.util.ChatImporter;
import com.synoria.capture.service.OverlayService;
import com.synoria.capture.ui.ShareReceiverActivity;
import outbox.AppContainer;
import outbox.PrefStore;
import app.media.CaptureSession;

public final class ShareDialogListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final boolean isAlternate;
    public final ShareReceiverActivity activity;
    public final SharedContent account;
    public final CaptureSession client;
    public final OverlayService service;

    public ShareDialogListener2(boolean isAlternate, ShareReceiverActivity activity, SharedContent account, CaptureSession client, OverlayService service, int kind) {
        this.kind = kind;
        this.isAlternate = isAlternate;
        this.activity = activity;
        this.account = account;
        this.client = client;
        this.service = service;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                if (this.isAlternate) {
                    ShareReceiverActivity.addSharedToCapture(this.client, this.account, this.activity, this.service);
                    return;
                } else {
                    int requestCode = ShareReceiverActivity.requestCode;
                    // The owner name is read from the lazily created settings store under
                    // owner_name, defaulting to an empty string.
                    PrefStore settings = (PrefStore) AppContainer.settingsLazy.getValue();
                    String ownerName = settings.getString("owner_name", "");
                    // A blank owner name, empty or spaces only, reaches buildLead as null; the
                    // third argument is null in both branches.
                    this.activity.startCaptureFlow(ChatImporter.buildLead(this.account, StringUtils.isBlank(ownerName) ? null : ownerName, null));
                    return;
                }
            default:
                if (this.isAlternate) {
                    int requestCode2 = ShareReceiverActivity.requestCode;
                    PrefStore settings2 = (PrefStore) AppContainer.settingsLazy.getValue();
                    String ownerName2 = settings2.getString("owner_name", "");
                    this.activity.startCaptureFlow(ChatImporter.buildLead(this.account, StringUtils.isBlank(ownerName2) ? null : ownerName2, null));
                    return;
                }
                ShareReceiverActivity.addSharedToCapture(this.client, this.account, this.activity, this.service);
                return;
        }
    }
}
