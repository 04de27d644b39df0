package overlay;

import android.graphics.Bitmap;

public final class CachedBitmapLoader extends h5.c_2 {

    public Bitmap bitmap;

    public Object result;

    public int label;

    public CachedBitmapLoader(f5.d continuation) {
        super(continuation);
    }

    @Override
    public final Object h(Object obj) {
        this.result = obj;
        // Keeps the resumed value and sets the top bit of label before re-entering ocrCrop.
        this.label |= Integer.MIN_VALUE;
        return AssistOverlay.ocrCrop(null, null, this);
    }
}
