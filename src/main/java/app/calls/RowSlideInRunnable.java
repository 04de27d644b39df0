/*
 * Animates a row into view. Mode 0 starts the row one full height below its place, fully opaque,
 * and slides it up over 300 ms with deceleration; other modes hand it to Animations.animateEnter
 * with ROW_IN.
 */
package app.calls;

import android.view.View;
import android.widget.LinearLayout;

import app.ui3.AnimationType;
import app.ui3.Animations;

public final class RowSlideInRunnable implements Runnable {
  public final int mode;
  public final LinearLayout arg;
  public RowSlideInRunnable(LinearLayout row,int mode){
    this.mode=mode;
    this.arg=row;
}

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        View row = this.arg;
        // The height is read when run() runs, so it must run after layout; a height of 0 gives no
        // slide.
        row.setTranslationY((float)row.getHeight());
        row.setAlpha(1f);
        row.animate().translationY(0f).setDuration(300L).setInterpolator(Animations.DECELERATE_INTERPOLATOR).start();
        break;
      default:
        AnimationType animationType = AnimationType.ROW_IN;
        long delay = 0L;
        float f2 = -6f;
        float f1 = 0f;
        int dp = 116;
        Animations.animateEnter(this.arg,animationType,f1,f2,1f,delay);
    }
  }
}
