/*
 * Builds a circle button from a text, a click task and an icon of size 20 in the given color and
 * rotation.
 */
package app.util;

import android.content.Context;
import android.view.View;

import overlay.CircleButton;
import tasks.Task;

public abstract class OverlayElementFactory {
   // Bits of iconPadding select defaults: 0x10 resets smaller, 0x20 resets iconRotation.
   public static CircleButton createOverlayElement(Context context, int iconResId,
                                                   String text, int iconColor, boolean smaller, float iconRotation, Task onClick, int iconPadding) {
      // For iconPadding 0x30 both overrides apply, giving smaller false and rotation 0; no other
      // bits of iconPadding are read.
      if ((16 & iconPadding) != 0) {
         smaller = false;
      }

      if ((32 & iconPadding) != 0) {
         iconRotation = 0.0F;
      }

      View icon = IconViewFactory.createIcon(context, iconResId, iconColor, 20);
      icon.setRotation(iconRotation);
      return new CircleButton(context, text, icon, smaller, onClick);
   }

}
