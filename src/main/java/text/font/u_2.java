package text.font;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Tints drawables: d(drawable, tint, state) sets a colour filter of the tint's colour for the
 * drawable state, or clears the filter when the tint has neither a list nor a mode.
 */
public final class u_2 {
    private u_2() {
    }

    public static void d(Drawable drawable, h3_2 tint, int[] state) {
        if (tint.hasTintList || tint.hasTintMode) {
            ColorStateList list = tint.hasTintList ? tint.tintList : null;
            // Without a mode of its own the tint blends as SRC_IN.
            PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : PorterDuff.Mode.SRC_IN;
            drawable.setColorFilter(list == null || mode == null ? null
                    : new PorterDuffColorFilter(list.getColorForState(state, 0), mode));
        } else {
            drawable.clearColorFilter();
        }
    }
}
