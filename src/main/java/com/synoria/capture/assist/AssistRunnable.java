package com.synoria.capture.assist;

public final class AssistRunnable implements Runnable {
    public final int mode;
    public final Object arg;

    public AssistRunnable(int mode, Object arg) {
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public void run() {
        // arg must match the mode's type, or the cast throws ClassCastException. Every mode other
        // than 0–2, negatives included, treats arg as a setup screen.
        switch (mode) {
            case 0: AssistCapture.processRequest((AssistCapture.Request) arg); break;
            case 1: AssistCapture.completeRequest((AssistCapture.Request) arg); break;
            case 2: AssistCapture.abortRequest((AssistCapture.Request) arg); break;
            default: AssistSetupScreen.renderIfAttached((AssistSetupScreen) arg); break;
        }
    }
}
