package app.ui;

import android.content.DialogInterface;
import java.util.List;
import kotlin.jvm.functions.Function0;

/**
 * Runs the tapped option of a dialog list: each option is a kotlin.Pair of its label and its
 * action (a Function0). Kind 0 is the only kind.
 */
public final class OptionListClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final List options;

    public OptionListClickListener(int kind, List options) {
        this.kind = kind;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        ((Function0) ((kotlin.Pair) this.options.get(index)).getSecond()).invoke();
    }
}
