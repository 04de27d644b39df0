package app.ui;

import android.content.Context;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import app.util.ExceptionUtils;
import kotlin.Unit;
import functions.SuspendFunction2;
import outbox.AppContainer;

/**
 * ProfileFetcher's kind 0 (nothing builds ProfileFetcher; AppContainer.getSettings() with
 * putValue exists nowhere, as for SettingsSyncer2), moved here unchanged. Kind 0 stores key in
 * settings.
 */
public final class ProfileFetcher2 extends BinarySuspendLambda implements SuspendFunction2 {
    public Object value;
    public final int kind;
    public final String key;

    public ProfileFetcher2(String key, Continuation completion, int kind) {
        super(completion);
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Continuation create(Continuation completion, Object obj2) {
        switch (this.kind) {
            case 0:
                String str = this.key;
                ProfileFetcher2 profileFetcher = new ProfileFetcher2(str, completion, 0);
                // value keeps the scope given to create; invokeSuspend reads it back as a
                // CoroutineScope.
                profileFetcher.value = obj2;
                return profileFetcher;
        }
        return null;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0:
                CoroutineScope scope = (CoroutineScope) this.value;
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(result);
                String str = this.key;
                // A failure to store the key is dropped; the failure value from toFailure is
                // discarded, and kind 0 always returns Unit.
                try {
                    Context context = AppContainer.appContext;
                    AppContainer.getSettings().putValue(str);
                } catch (Throwable th) {
                    ExceptionUtils.toFailure(th);
                }
                return Unit.INSTANCE;
        }
        return null;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                CoroutineScope firstArg = (CoroutineScope) p1;
                Continuation firstContinuation = (Continuation) p2;
                // Going through create gives each call a fresh instance whose value is this call's
                // scope.
                ProfileFetcher2 fetcher = (ProfileFetcher2) create(firstContinuation, firstArg);
                Unit unit = Unit.INSTANCE;
                // Kind 0 returns Unit whatever invokeSuspend produced.
                fetcher.invokeSuspend(unit);
                return unit;
        }
        return null;
    }
}
