/*
 * Lookup table for switching on CaptureMode, indexed by ordinal: AUTO maps to 1, ASSISTANT to 2,
 * others stay 0; a missing constant is skipped via NoSuchFieldError.
 */
package app.ui;

import com.synoria.capture.assist.CaptureMode;

public abstract class CaptureModeSwitchMap {
    public static final int[] $SwitchMap$com$synoria$capture$assist$CaptureMode;

    static {
        int[] map = new int[CaptureMode.values().length];
        try {
            map[CaptureMode.AUTO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[CaptureMode.ASSISTANT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$synoria$capture$assist$CaptureMode = map;
    }
}
