/*
 * Continuation for AssistOverlay.ocrCrop. invokeSuspend saves the resumed result, sets label's
 * sign bit and re-enters ocrCrop with null arguments and this object as the continuation.
 */
package overlay;

import android.graphics.Bitmap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CachedBitmapLoader extends ContinuationImpl {

    public Bitmap bitmap;

    public Object result;

    public int label;

    public CachedBitmapLoader(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AssistOverlay.ocrCrop(null, null, this);
    }
}
