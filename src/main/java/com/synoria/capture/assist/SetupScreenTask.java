package com.synoria.capture.assist;

import app.functions.Task;

public final class SetupScreenTask implements Task {
    public final int mode;
    public final AssistSetupScreen screen;

    public SetupScreenTask(AssistSetupScreen screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public Object execute() {
        // Each mode calls one AssistSetupScreen method on screen and returns its result. Any mode
        // outside 0–4, negatives included, calls restartPolling.
        switch (mode) {
            case 0: return AssistSetupScreen.startTest(screen);
            case 1: return AssistSetupScreen.toggleAdvanced(screen);
            case 2: return AssistSetupScreen.runTestNow(screen);
            case 3: return AssistSetupScreen.resetPollsAndRender(screen);
            case 4: return AssistSetupScreen.toggleSteps(screen);
            default: return AssistSetupScreen.restartPolling(screen);
        }
    }
}
