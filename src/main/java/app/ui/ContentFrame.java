/*
 * A FrameLayout that adds only the single-Context constructor and no behaviour.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class ContentFrame extends FrameLayout {
    public ContentFrame(Context ctx) { super(ctx); }
}
