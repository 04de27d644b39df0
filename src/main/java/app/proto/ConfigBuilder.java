/*
 * Passes a gc instance straight to bc; AccessibilityHelper creates one around its default
 * instance.
 */
package app.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.bc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.gc;

public final class ConfigBuilder extends bc {
    public ConfigBuilder(gc inner) {
        super(inner);
    }
}
