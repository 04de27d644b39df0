/*
 * Holds, in final fields, the bar and keyboard state of one screen capture: whether the status and
 * navigation bars are present, whether the keyboard is open, and the keyboard and navigation bar
 * bottom insets in pixels.
 */
package device;

public final class CaptureFlags {
  public final boolean hasStatusBar;
  public final boolean hasNavBar;
  public final boolean isKeyboardOpen;
  public final int keyboardInsetPx;
  public final int navbarInsetPx;

  public CaptureFlags(
      boolean hasStatusBar, boolean hasNavBar, boolean isKeyboardOpen, int keyboardInsetPx, int navbarInsetPx) {
    this.hasStatusBar = hasStatusBar;
    this.hasNavBar = hasNavBar;
    this.isKeyboardOpen = isKeyboardOpen;
    this.keyboardInsetPx = keyboardInsetPx;
    this.navbarInsetPx = navbarInsetPx;
  }

  /** Whether the keyboard is shown, as the bubble's bar poll reads it. */
  public boolean getImeVisible() {
    return isKeyboardOpen;
  }

  /**
   * Returns the stored inset even when isKeyboardOpen is false; nothing ties the two together.
   */
  public int getImeBottom() {
    return keyboardInsetPx;
  }

  public int getNavBottom() {
    return navbarInsetPx;
  }
}
