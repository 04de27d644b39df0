package com.synoria.capture.assist;

import android.content.Context;

import app.ui.Navigator;

import app.functions.Task;

public final class ValueTask implements Task {
    public final int mode;
    public final Object value;

    public ValueTask(int mode, Object value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public Object execute() {
        // value must be a Navigator for mode 0 and a Context for any other mode, or the cast
        // throws.
        switch (mode) {
            case 0: return AssistSetupScreen.navigateBack((Navigator) value);
            default: return AssistSetupScreen.openRestore((Context) value);
        }
    }
}
