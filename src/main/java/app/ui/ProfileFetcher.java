/*
 * Coroutine lambda with two kinds sharing one key: kind 0 hands the key to the app settings'
 * putValue, kind 1 looks it up in the session state and returns the boxed outcome. create copies
 * key and kind into a new instance and keeps the coroutine scope in value; invoke runs that copy
 * once with Unit. Kind 0 yields Unit and discards any storage error, while kind 1 turns an error
 * into a failure value inside the boxed result.
 */
package app.ui;

import android.content.Context;

import app.capture.model.SessionManager;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import app.util.ExceptionUtils;
import error.Results;
import kotlin.Unit;
import functions.SuspendFunction2;
import outbox.AppContainer;

public final class ProfileFetcher extends BinarySuspendLambda implements SuspendFunction2 {
    public Object value;
    /**
     * 0 selects the store path; any other value behaves as kind 1, since create rebuilds it as 1.
     */
    public final int kind;
    public final String key;

    public ProfileFetcher(String key, Continuation completion, int kind) {
        super(completion);
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Continuation create(Continuation completion, Object obj2) {
        switch (this.kind) {
            case 0:
                String str = this.key;
                ProfileFetcher profileFetcher = new ProfileFetcher(str, completion, 0);
                profileFetcher.value = obj2;
                return profileFetcher;
            default:
                String str2 = this.key;
                ProfileFetcher profileFetcher2 = new ProfileFetcher(str2, completion, 1);
                profileFetcher2.value = obj2;
                return profileFetcher2;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0:
                CoroutineScope scope = (CoroutineScope) this.value;
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(result);
                String str = this.key;
                try {
                    Context context = AppContainer.appContext;
                    // A Throwable from getSettings or putValue is converted and dropped, so a
                    // failed save is silent to the caller.
                    AppContainer.getSettings().putValue(str);
                } catch (Throwable th) {
                    ExceptionUtils.toFailure(th);
                }
                return Unit.INSTANCE;
            default:
                CoroutineScope scope2 = (CoroutineScope) this.value;
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(result);
                String str2 = this.key;
                Object outcome;
                try {
                    // Either the lookup result or the converted Throwable is boxed by Results.box,
                    // so a failure travels back as part of the returned value rather than as an
                    // exception.
                    outcome = SessionManager.instance.getState().lookup(str2);
                } catch (Throwable th2) {
                    outcome = ExceptionUtils.toFailure(th2);
                }
                return Results.box(outcome);
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                CoroutineScope firstArg = (CoroutineScope) p1;
                Continuation firstContinuation = (Continuation) p2;
                ProfileFetcher fetcher = (ProfileFetcher) create(firstContinuation, firstArg);
                Unit unit = Unit.INSTANCE;
                // Kind 0 discards invokeSuspend's value and returns Unit itself; kind 1 returns
                // the boxed outcome.
                fetcher.invokeSuspend(unit);
                return unit;
            default:
                CoroutineScope second = (CoroutineScope) p1;
                Continuation secondContinuation = (Continuation) p2;
                return ((ProfileFetcher) create(secondContinuation, second)).invokeSuspend(Unit.INSTANCE);
        }
    }
}
