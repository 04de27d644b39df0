package app.ui;

import app.coroutines2.BinarySuspendLambda;
import kotlin.coroutines.Continuation;
import android.graphics.Bitmap;

import androidx.emoji2.text.g_2;
import outbox.AppContainer;
import outbox.DraftData;

/**
 * Passes the bitmap to the recognizer. With useCalendar the bytes are saved with the draft as the
 * auto-draft of the session key in text. Otherwise they are saved with a plain copy of the draft.
 */
public final class BitmapTextCoroutine extends BinarySuspendLambda implements o5.p_2 {
    public Object scope;

    public final g_2 recognizer;

    public final Bitmap bitmap;

    public final boolean useCalendar;

    public final String text;

    public final DraftData event;

    public BitmapTextCoroutine(g_2 recognizer, Bitmap bitmap, boolean useCalendar, String text, DraftData event, Continuation completion) {
        super(completion);
        this.recognizer = recognizer;
        this.bitmap = bitmap;
        this.useCalendar = useCalendar;
        this.text = text;
        this.event = event;
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        // Each run gets a new instance that carries the scope, so the fields of this one are never
        // changed.
        BitmapTextCoroutine coroutine = new BitmapTextCoroutine(this.recognizer, this.bitmap, this.useCalendar, this.text, this.event, completion);
        coroutine.scope = value;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        Object outcome;
        try {
            byte[] bytes = this.recognizer.b(this.bitmap);
            if (useCalendar) {
                outcome = AppContainer.drafts().saveAutoDraft(text, event, bytes);
            } else {
                // Only this path goes through DraftData.copy; the saveAutoDraft path uses event as
                // given.
                outcome = AppContainer.drafts().saveDraft(DraftData.copy(event, false), bytes);
            }
        } catch (Throwable e) {
            outcome = kotlin.ResultKt.createFailure(e);
        }
        // A failure yields null.
        return outcome instanceof kotlin.Result.Failure ? null : outcome;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Creates the per-call instance, then runs its body straight away.
        return ((BitmapTextCoroutine) this.create((Continuation) continuation, coroutineScope)).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
