/*
 * Resumes OcrProcessor.extractText as a Kotlin ContinuationImpl: the resume value goes into input,
 * and extractText is re-entered with this object as its continuation.
 */
package app.address;

import android.graphics.Bitmap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.ArrayList;

import app.functions.SuspendFunction2;

public final class BitmapContinuation extends ContinuationImpl {
    public Bitmap bitmap;
    public ArrayList tiles;
    public ArrayList boxes;
    public SuspendFunction2 source;
    public Bitmap result;
    public boolean done;
    public long timestamp;
    public Object input;
    public int bits;
    public final OcrProcessor host;

    public BitmapContinuation(OcrProcessor theObject, Continuation continuation) {
        super(continuation);
        this.host = theObject;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.input = obj;
        // Sets the sign bit of bits before re-entering extractText, whose other two arguments are
        // passed as null.
        this.bits |= Integer.MIN_VALUE;
        // Returns extractText's result directly, which ContinuationImpl reads as either a finished
        // value or the suspension marker.
        return this.host.extractText(null, null, this);
    }
}
