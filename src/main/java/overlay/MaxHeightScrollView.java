/*
 * ScrollView whose measured height is capped at maxPx.
 */
package overlay;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public int maxPx;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public final int getMaxPx() {
        return this.maxPx;
    }

    @Override // android.view.View
    public final void onMeasure(int i, int i2) {
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so the parent's height spec is ignored and the
        // height can be anything up to maxPx. maxPx is 0 until setMaxPx is called.
        super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(this.maxPx, Integer.MIN_VALUE));
    }

    public final void setMaxPx(int i) {
        this.maxPx = i;
    }
}
