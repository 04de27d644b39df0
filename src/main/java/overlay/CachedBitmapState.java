/*
 * Continuation for AssistOverlay.buildSuggestion, with fields for a bitmap, two lists and an index
 * next to the resumed result and label. invokeSuspend stores the result, sets label's sign bit and
 * re-enters buildSuggestion with null arguments and this object.
 */
package overlay;

import android.graphics.Bitmap;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CachedBitmapState extends ContinuationImpl {

    public Bitmap bitmap;

    public List firstList;

    public List secondList;

    public int savedIndex;

    public Object result;

    public int label;

    public CachedBitmapState(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        AssistOverlay assistOverlay = AssistOverlay.INSTANCE;
        return AssistOverlay.buildSuggestion(null, null, this);
    }
}
