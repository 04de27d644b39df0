/*
 * Static wrappers: one sets system-bar appearance flags under mask 24, the other gives a window an
 * empty fit-insets type mask.
 */
package app.calls;

import android.view.WindowInsetsController;
import android.view.WindowManager;

public abstract class WindowInsetsHelper {
 public static void applySystemBarsAppearance(WindowInsetsController target, int a){
  target.setSystemBarsAppearance(a, 24);
 }

 public static void clearFitInsetsTypes(WindowManager.LayoutParams target){
  target.setFitInsetsTypes(0);
 }

}
