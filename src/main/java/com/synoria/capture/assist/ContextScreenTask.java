package com.synoria.capture.assist;

import android.content.Context;

import app.functions.Task;

public final class ContextScreenTask implements Task {
    public final int mode;
    public final Context context;
    public final AssistSetupScreen screen;

    public ContextScreenTask(Context context, AssistSetupScreen screen, int mode) {
        this.mode = mode;
        this.context = context;
        this.screen = screen;
    }

    @Override
    public Object execute() {
        // Only mode 0 calls startSideRail, and every other value, negatives included, calls
        // openAssistSettings. Both calls receive the same context and screen.
        switch (mode) {
            case 0: return AssistSetupScreen.startSideRail(context, screen);
            default: return AssistSetupScreen.openAssistSettings(context, screen);
        }
    }
}
