package com.synoria.capture.assist;

import android.content.Context;

import app.functions.Mapper;
import app.functions.SuspendFunction2;

public final class DoneCallbackAdapter implements Mapper {
    public final int mode;
    public final Object target;

    public DoneCallbackAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public Object map(final Object p) {
        // The type of target depends on mode: an AssistParser, a screen, a Context, or a
        // SuspendFunction2 for any other mode. A wrong pairing throws ClassCastException.
        switch (mode) {
            case 0: return AssistParser.digitsKeyOf((AssistParser) target, (String) p);
            case 1: return AssistSetupScreen.onTestResult((AssistSetupScreen) target, (AssistResult) p);
            case 2: return AssistSetupScreen.setWatchEnabled((Context) target, (Boolean) p);
            default: return AssistantSource.onAssistResult((SuspendFunction2) target, (AssistResult) p);
        }
    }
}
