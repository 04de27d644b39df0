/*
 * Builds a lookup table from CaptureMode ordinals to small case numbers: SCREEN_SHARING 1,
 * ASSISTANT 2, AUTO 3, and 0 for any other constant.
 */
package app.ui;

import com.synoria.capture.assist.CaptureMode;

/**
 * Maps {@link CaptureMode} ordinals to switch case labels.
 */
public abstract class CaptureModeMap {
    public static final int[] $SwitchMap$com$synoria$capture$assist$CaptureMode;

    static {
        int[] is = new int[CaptureMode.values().length];
        // Each store has its own NoSuchFieldError catch, so a constant missing at runtime leaves
        // its slot at 0 and class initialization still completes.
        try {
            is[CaptureMode.SCREEN_SHARING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[CaptureMode.ASSISTANT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[CaptureMode.AUTO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$synoria$capture$assist$CaptureMode = is;
    }
}
