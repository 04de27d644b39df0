/*
 * Runs one delayed reset on an OdooAccountPage, picked by mode, and then calls refreshUi so the
 * page shows the change.
 */
package app.ui;

import android.widget.TextView;

/** Delayed UI resets. Modes: 0 clear the result text, 1 reset the disconnect confirmation. */
public final class ClearTextRunnable implements Runnable {
    public final int mode;

    public final OdooAccountPage view;

    public ClearTextRunnable(OdooAccountPage view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                OdooAccountPage view = this.view;
                // The pending flag is cleared only when the result view exists. If resultView is
                // null, the flag stays set and only refreshUi runs.
                if (view.resultPending) {
                    TextView textView = view.resultView;
                    if (textView != null) {
                        textView.setText("");
                        view.resultPending = false;
                    }
                }
                view.refreshUi();
                return;
            }
            default: {
                OdooAccountPage view = this.view;
                view.confirmingDisconnect = false;
                view.refreshUi();
                return;
            }
        }
    }
}
