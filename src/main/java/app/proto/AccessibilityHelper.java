/*
 * Subclasses gc with mode, flags and enabled fields and a shared default instance registered at
 * class load. Its i method answers numbered actions with a byte, an ed built from the default
 * instance, a new instance, a ConfigBuilder or the default instance. setDefaultMode resets mode to
 * 1.
 */
package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ed;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;

public final class AccessibilityHelper extends gc {
    private static final AccessibilityHelper DEFAULT_INSTANCE = new AccessibilityHelper();

    private int mode = 1;
    private int flags;
    private boolean enabled;

    static {
        // Runs once at class load, so the default instance is handed to gc before newBuilder or i
        // can use it.
        gc.d(AccessibilityHelper.class, DEFAULT_INSTANCE);
    }

    public static ConfigBuilder newBuilder() {
        return (ConfigBuilder) DEFAULT_INSTANCE.k();
    }

    public static void setDefaultMode(AccessibilityHelper helper) {
        helper.mode = 1;
        // The low bit of flags is set along with mode, whatever its earlier value.
        helper.flags |= 1;
    }


    @Override
    public final Object i(int action, gc input) {

        // Cases are keyed on action minus one; action 2 has no case and returns null, like any
        // unknown value.
        switch (action - 1) {
            case 0:
                return (byte) 1;

            case 2:



                Object[] schema = {
                        "",
                        "",
                        FailureKind.VERIFIER,
                        ""
                };

                return new ed(DEFAULT_INSTANCE, "", schema);

            case 3:

                return new AccessibilityHelper();

            case 4:

                return new ConfigBuilder(DEFAULT_INSTANCE);

            case 5:

                return DEFAULT_INSTANCE;

            default:

                return null;
        }
    }
}
