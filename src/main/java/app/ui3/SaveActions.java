/*
 * Function0 that shows a snackbar on the HeaderBar, chosen by kind, and returns Unit. Kind 0 shows
 * a save confirmation with Tone.Success. Kind 1 shows a notice that the draft stayed on the phone,
 * with no tone. Any other kind shows a delete failure with Tone.Danger.
 */
package app.ui3;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SaveActions implements Function0<Object> {
    public final int kind;
    public final HeaderBar owner;

    public SaveActions(HeaderBar headerBar, int kind) {
        this.kind = kind;
        this.owner = headerBar;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        HeaderBar headerBar = this.owner;
        switch (i) {
            case 0:
                Handler handler = SnackbarHelper.mainHandler;
                SnackbarHelper.showNeutral(headerBar, "Saved to Odoo", Tone.Success, 24);
                return unit;
            case 1:
                // The tone is null here, so this message carries no Success or Danger styling; its
                // last argument also differs from the other two cases.
                SnackbarHelper.showNeutral(headerBar, "Draft kept on this phone", null, 28);
                return unit;
            default:
                Handler handler2 = SnackbarHelper.mainHandler;
                SnackbarHelper.showNeutral(headerBar, "Could not delete. Try again.", Tone.Danger, 24);
                return unit;
        }
    }
}
