/*
 * Colour math on packed ARGB ints. a turns CIE XYZ values into an opaque sRGB colour with each
 * channel clamped to 0..255. b lays a foreground over a background, combining both alphas and
 * calling c once per channel, and d swaps in a new alpha.
 */
package q;

import android.graphics.Color;

public abstract class a_2 {
   public static final int a;

   static {
      a = 0;
      new ThreadLocal();
   }

   // Converts CIE XYZ (0..100) to an sRGB colour.
   public static int a(double x, double y, double z) {
      // The sRGB matrix maps XYZ to linear red, green and blue, and dividing by 100 moves the
      // 0..100 input to 0..1.
      double linearRed = (-0.4986 * z + (-1.5372 * y + 3.2406 * x)) / 100.0;
      double linearGreen = (0.0415 * z + (1.8758 * y + -0.9689 * x)) / 100.0;
      double linearBlue = (1.057 * z + (-0.204 * y + 0.0557 * x)) / 100.0;
      double red;
      // The sRGB transfer curve is linear below 0.0031308 and a 1/2.4 power above it; for example,
      // linear 0.5 becomes about 0.735, which rounds to 188.
      if (linearRed > 0.0031308) {
         red = Math.pow(linearRed, 1.0 / 2.4) * 1.055 - 0.055;
      } else {
         red = linearRed * 12.92;
      }

      double green;
      if (linearGreen > 0.0031308) {
         green = Math.pow(linearGreen, 1.0 / 2.4) * 1.055 - 0.055;
      } else {
         green = linearGreen * 12.92;
      }

      double blue;
      if (linearBlue > 0.0031308) {
         blue = Math.pow(linearBlue, 1.0 / 2.4) * 1.055 - 0.055;
      } else {
         blue = linearBlue * 12.92;
      }

      // Out-of-gamut input can push a channel below 0 or above 1, so each 0..255 value is clamped;
      // for example, -0.02 gives -5, which is clamped to 0.
      int redValue = (int)Math.round(red * 255.0);
      int clampedRed;
      if (redValue < 0) {
         clampedRed = 0;
      } else {
         clampedRed = Math.min(redValue, 255);
      }

      int greenValue = (int)Math.round(green * 255.0);
      int clampedGreen;
      if (greenValue < 0) {
         clampedGreen = 0;
      } else {
         clampedGreen = Math.min(greenValue, 255);
      }

      int blueValue = (int)Math.round(blue * 255.0);
      return Color.rgb(clampedRed, clampedGreen, blueValue >= 0 ? Math.min(blueValue, 255) : 0);
   }

   public static int b(int foreground, int background) {
      int backgroundAlpha = Color.alpha(background);
      int foregroundAlpha = Color.alpha(foreground);
      // Composite alpha is 255 minus the product of both transparencies; for example, 128 over 128
      // gives 255 - 127*127/255 = 255 - 63 = 192.
      int compositeAlpha = 255 - ((255 - foregroundAlpha) * (255 - backgroundAlpha)) / 255;
      return Color.argb(
         compositeAlpha,
         c(Color.red(foreground), foregroundAlpha, Color.red(background), backgroundAlpha, compositeAlpha),
         c(Color.green(foreground), foregroundAlpha, Color.green(background), backgroundAlpha, compositeAlpha),
         c(Color.blue(foreground), foregroundAlpha, Color.blue(background), backgroundAlpha, compositeAlpha)
      );
   }

   public static int c(int foregroundValue, int foregroundAlpha, int backgroundValue, int backgroundAlpha, int compositeAlpha) {
      // A fully transparent result returns 0, which also avoids dividing by zero.
      if (compositeAlpha == 0) {
         return 0;
      } else {
         // Both channels are weighted by their alpha, then divided by the composite alpha. An
         // opaque foreground zeroes the background term and returns the foreground value, since
         // the composite is 255.
         return ((255 - foregroundAlpha) * (backgroundValue * backgroundAlpha) + foregroundValue * 255 * foregroundAlpha) / (compositeAlpha * 255);
      }
   }

   /**
    * Keeps the low 24 RGB bits and sets the top byte. An alpha outside 0..255 throws rather than
    * spilling into other bits; for example, d(0xFF336699, 128) gives 0x80336699.
    */
   public static int d(int color, int alpha) {
      if (alpha >= 0 && alpha <= 255) {
         return color & 16777215 | alpha << 24;
      } else {
         throw new IllegalArgumentException("alpha must be between 0 and 255.");
      }
   }
}
