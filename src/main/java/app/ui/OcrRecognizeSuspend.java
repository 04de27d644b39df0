/*
 * Coroutine body over one bitmap, whose variant picks the job. Variants 0 and 1 both encode the
 * bitmap with MediaUtils.toUploadJpeg and return the result, or null if encoding throws. Any other
 * variant runs Tesseract recognition on the shared engine and returns a list of TextLine entries,
 * or an empty list when the engine is absent or recognition throws. No branch suspends, so
 * invokeSuspend returns its value straight to the caller.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.address.TextLine;
import app.address.TessEngine;
import app.media.MediaUtils;
import app.coroutines2.BinarySuspendLambda;
import app.util.ExceptionUtils;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;
import o5.p_2;
import app.text2.StringUtils;

import java.util.ArrayList;

public final class OcrRecognizeSuspend extends BinarySuspendLambda implements p_2 {
    /**
     * create keeps 0 and 1 and maps every other value to 2. A variant of 5, for example, yields a
     * copy with variant 2, and both take the default branch.
     */
    public final int variant;
    public final Bitmap bitmap;
    /**
     * Set by create to the receiver passed in; invokeSuspend casts it to CoroutineScope.
     */
    public Object scope;

    public OcrRecognizeSuspend(Bitmap bitmap, Continuation continuation, int i) {
        super(continuation);
        this.variant = i;
        this.bitmap = bitmap;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        switch (this.variant) {
            case 0:
                OcrRecognizeSuspend ocrRecognizeSuspend = new OcrRecognizeSuspend(this.bitmap, continuation, 0);
                ocrRecognizeSuspend.scope = obj;
                return ocrRecognizeSuspend;
            case 1:
                OcrRecognizeSuspend ocrRecognizeSuspend2 = new OcrRecognizeSuspend(this.bitmap, continuation, 1);
                ocrRecognizeSuspend2.scope = obj;
                return ocrRecognizeSuspend2;
            default:
                OcrRecognizeSuspend ocrRecognizeSuspend3 = new OcrRecognizeSuspend(this.bitmap, continuation, 2);
                ocrRecognizeSuspend3.scope = obj;
                return ocrRecognizeSuspend3;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // Each call builds a fresh copy bound to the given continuation and runs that copy
                // with Unit as the resume value.
                return ((OcrRecognizeSuspend) create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((OcrRecognizeSuspend) create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((OcrRecognizeSuspend) create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object oBoundsArray;
        Object oBoundsArray2;
        Object oBoundsArray3;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (this.variant) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                ExceptionUtils.throwIfFailure(obj);
                Bitmap bitmap = this.bitmap;
                try {
                    // A throw from encoding is caught and turned into a value by
                    // ExceptionUtils.toFailure. A Result.Failure is then mapped to null.
                    oBoundsArray2 = MediaUtils.toUploadJpeg(bitmap);
                } catch (Throwable th) {
                    oBoundsArray2 = ExceptionUtils.toFailure(th);
                }
                if (oBoundsArray2 instanceof Result.Failure) {
                    return null;
                }
                return oBoundsArray2;
            case 1:
                CoroutineScope coroutineScope2 = (CoroutineScope) this.scope;
                ExceptionUtils.throwIfFailure(obj);
                Bitmap bitmap2 = this.bitmap;
                try {
                    oBoundsArray3 = MediaUtils.toUploadJpeg(bitmap2);
                } catch (Throwable th2) {
                    oBoundsArray3 = ExceptionUtils.toFailure(th2);
                }
                if (oBoundsArray3 instanceof Result.Failure) {
                    return null;
                }
                return oBoundsArray3;
            default:
                CoroutineScope coroutineScope3 = (CoroutineScope) this.scope;
                ExceptionUtils.throwIfFailure(obj);
                Bitmap bitmap3 = this.bitmap;
                try {
                    // The whole sequence from getEngine to clear runs under TessEngine.lock. Other
                    // code that locks the same object therefore cannot change the engine's image
                    // or read its results partway through.
                    synchronized (TessEngine.lock) {
                        TessBaseAPI tessBaseAPIGetEngine = TessEngine.getEngine();
                        // A missing engine yields an empty list, not a failure.
                        if (tessBaseAPIGetEngine == null) {
                            oBoundsArray = EmptyList.INSTANCE;
                        } else {
                            tessBaseAPIGetEngine.setImage(bitmap3);
                            // getHOCRText is called for page 0 and its returned text is discarded.
                            // The result iterator is read after it.
                            tessBaseAPIGetEngine.getHOCRText(0);
                            ArrayList lines = new ArrayList();
                            ResultIterator resultIterator = tessBaseAPIGetEngine.getResultIterator();
                            resultIterator.begin();
                            do {
                                String oqNormalize = resultIterator.getUTF8Text(2);
                                if (oqNormalize != null) {
                                    oqNormalize = StringUtils.trim(oqNormalize).toString();
                                }
                                // Null text becomes the empty string, which the length check below
                                // then skips.
                                if (oqNormalize == null) {
                                    oqNormalize = "";
                                }
                                float fConfidence = resultIterator.confidence(2);
                                Rect lineBounds = resultIterator.getBoundingRect(2);
                                // Keeps elements that have text and a confidence of at least 45.
                                // TextLine gets the confidence divided by 100, so 72.5 is stored
                                // as 0.725, while 44.9 is dropped.
                                if (oqNormalize.length() > 0 && fConfidence >= 45.0f) {
                                    // Keep only words that contain a character of the Gujarati block.
                                    for (int i = 0; i < oqNormalize.length(); i++) {
                                        char cCharAt = oqNormalize.charAt(i);
                                        if ('\u0a80' <= cCharAt && cCharAt < '\u0b00') {
                                            lines.add(new TextLine(oqNormalize, lineBounds.top, lineBounds.left, lineBounds.height(), fConfidence / 100.0f));
                                            // Stops at the first matching character, so each
                                            // element is added once. Text such as "abc", which has
                                            // no such character, is dropped.
                                            break;
                                        }
                                    }
                                }
                            } while (resultIterator.next(2));
                            // The iterator and the engine image are released only on the success
                            // path. If any step throws, the catch below turns the throwable into a
                            // failure.
                            resultIterator.delete();
                            tessBaseAPIGetEngine.clear();
                            oBoundsArray = lines;
                        }
                    }
                } catch (Throwable th3) {
                    oBoundsArray = ExceptionUtils.toFailure(th3);
                }
                // A failure is returned as the same empty list that a run with no engine or no
                // matching text gives.
                EmptyList list = EmptyList.INSTANCE;
                if (oBoundsArray instanceof Result.Failure) {
                    return list;
                }
                return oBoundsArray;
        }
    }
}
