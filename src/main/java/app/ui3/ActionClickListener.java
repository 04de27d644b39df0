package app.ui3;

import android.view.View;

import app.calls.ValueSupplier;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;

    /**
     * The no-argument constructor sets kind 0 and the supplier constructor sets kind 1. The
     * supplier is not kept.
     */
    public ActionClickListener() {
        this.kind = 0;
    }

    private final void onEnter(View view) {
    }

    private final void onExit(View view) {
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
    }

    public ActionClickListener(ValueSupplier valueSupplier) {
        this.kind = 1;
    }

    /** The same for an action given as a function (ActionRunnable 11's captured-text row); it is not kept either. */
    public ActionClickListener(kotlin.jvm.functions.Function0<?> action) {
        this.kind = 1;
    }
}
