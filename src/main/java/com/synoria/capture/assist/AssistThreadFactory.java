package com.synoria.capture.assist;

import java.util.concurrent.ThreadFactory;

public final class AssistThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        // Every thread is created by AssistCapture.newCaptureThread, and this factory configures
        // nothing itself.
        return AssistCapture.newCaptureThread(r);
    }
}
