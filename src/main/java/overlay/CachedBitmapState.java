package overlay;

import android.graphics.Bitmap;

import java.util.List;

public final class CachedBitmapState extends h5.c_2 {

    public Bitmap bitmap;

    public List firstList;

    public List secondList;

    public int savedIndex;

    public Object result;

    public int label;

    public CachedBitmapState(f5.d continuation) {
        super(continuation);
    }

    @Override
    public final Object h(Object obj) {
        this.result = obj;
        // Keeps the resumed value and sets the top bit of label, leaving the other bits unchanged,
        // before re-entering buildSuggestion with this object.
        this.label |= Integer.MIN_VALUE;
        AssistOverlay assistOverlay = AssistOverlay.INSTANCE;
        return AssistOverlay.buildSuggestion(null, null, this);
    }
}
