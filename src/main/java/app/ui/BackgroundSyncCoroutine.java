/*
 * Runs one of three short background jobs for a CaptureFormPanel as a coroutine body, chosen by
 * kind. Kind 0 registers the panel's listener with the session manager. Kind 1 loads company info
 * into the panel's record store. Any other kind prunes the attachment vault. invoke builds a fresh
 * instance through create and runs its invokeSuspend at once; no body calls anything that
 * suspends, so each finishes within that call.
 */
package app.ui;

import android.content.Context;

import java.util.LinkedHashSet;

import app.capture.model.SessionManager;
import common.SetUtils;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import functions.SuspendFunction2;
import app.media.AttachVault;
import app.company.CompanyInfo;
import app.records.DefaultCompanyInfo;
import app.records.RecordStore;
import app.sync.RemoteLoader;
import app.util.ExceptionUtils;
import error.Results;
import kotlin.Unit;
import outbox.AppContainer;

public final class BackgroundSyncCoroutine extends BinarySuspendLambda implements SuspendFunction2 {
    /**
     * Selects the job; it is set in the constructor and passed on to each instance that create
     * makes.
     */
    public final int kind;
    public final CaptureFormPanel owner;
    /**
     * The coroutine argument handed to create; each body casts it to a CoroutineScope.
     */
    public Object value;

    public BackgroundSyncCoroutine(CaptureFormPanel appHost, final Continuation continuation, final int n) {
        super(continuation);
        this.kind = n;
        this.owner = appHost;
    }

    @Override
    public final Continuation create(final Continuation continuation, final Object value) {
        // Kinds 0 and 1 map to themselves and every other kind becomes 2, which still lands in the
        // default branch of invokeSuspend.
        switch (this.kind) {
            default: {
                final BackgroundSyncCoroutine backgroundSyncCoroutine = new BackgroundSyncCoroutine(this.owner, continuation, 2);
                backgroundSyncCoroutine.value = value;
                return backgroundSyncCoroutine;
            }
            case 1: {
                final BackgroundSyncCoroutine backgroundSyncCoroutine2 = new BackgroundSyncCoroutine(this.owner, continuation, 1);
                backgroundSyncCoroutine2.value = value;
                return backgroundSyncCoroutine2;
            }
            case 0: {
                final BackgroundSyncCoroutine backgroundSyncCoroutine3 = new BackgroundSyncCoroutine(this.owner, continuation, 0);
                backgroundSyncCoroutine3.value = value;
                return backgroundSyncCoroutine3;
            }
        }
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (this.kind) {
            // The default kind runs its body but returns Unit instead of the body's result; kinds
            // 0 and 1 return what invokeSuspend returns, a boxed result.
            default: {
                final BackgroundSyncCoroutine backgroundSyncCoroutine = (BackgroundSyncCoroutine)this.create((Continuation)o2, o);
                final Unit instance = Unit.INSTANCE;
                backgroundSyncCoroutine.invokeSuspend(instance);
                return instance;
            }
            case 1: {
                return ((BackgroundSyncCoroutine)this.create((Continuation)o2, o)).invokeSuspend(Unit.INSTANCE);
            }
            case 0: {
                return ((BackgroundSyncCoroutine)this.create((Continuation)o2, o)).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        switch (this.kind) {
            case 0: {
                final CoroutineScope coroutineScope = (CoroutineScope)this.value;
                final CoroutineSingletons coroutine_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
                // The resume value goes through ExceptionUtils.throwIfFailure before any work is
                // done.
                ExceptionUtils.throwIfFailure(o);
                Object o2;
                try {
                    // Any Throwable from registering is turned into a failure value and boxed
                    // instead of escaping the coroutine.
                    SessionManager.fallbackInstance.addListener(this.owner.listener);
                    o2 = Unit.INSTANCE;
                }
                catch (final Throwable t) {
                    o2 = ExceptionUtils.toFailure(t);
                }
                return Results.box(o2);
            }
            case 1: {
                final CoroutineScope coroutineScope2 = (CoroutineScope)this.value;
                final CoroutineSingletons coroutine_SUSPENDED2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(o);
                Object o3;
                try {
                    final RecordStore recordStore = this.owner.getRecordStore();
                    final LoaderCallback callback = new LoaderCallback(8);
                    CompanyInfo companyInfo;
                    try {
                        // Only an Exception from the remote load takes the fallback. An Error, or
                        // any throwable from the fallback itself, reaches the outer catch and
                        // becomes a boxed failure, and companyInfo is left unchanged.
                        companyInfo = RemoteLoader.load(recordStore.client, callback, recordStore.options, 4);
                    }
                    catch (final Exception e) {
                        // Loading failed: fall back to an info object built from the session alone
                        final Object companion = DefaultCompanyInfo.Companion;
                        companyInfo = DefaultCompanyInfo.create(recordStore.client.getSessionInfo().name, null, null, null, recordStore.options);
                    }
                    // Reached only after the remote load or the fallback has produced a value.
                    recordStore.companyInfo = companyInfo;
                    o3 = Unit.INSTANCE;
                }
                catch (final Throwable t) {
                    o3 = ExceptionUtils.toFailure(t);
                }
                return Results.box(o3);
            }
            default: {
                final CoroutineScope coroutineScope3 = (CoroutineScope)this.value;
                final CoroutineSingletons coroutine_SUSPENDED3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(o);
                // The kept keys go into a LinkedHashSet, so an owner key that also belongs to a
                // draft appears once.
                try {
                    final Context vaultContext = AttachVault.app;
                    final Context appContext = AppContainer.appContext;
                    // The set kept is the drafts' session keys plus the owner's session key.
                    AttachVault.INSTANCE.prune(new LinkedHashSet<>(SetUtils.plus(AppContainer.drafts().sessionKeys(), this.owner.getSessionKey())));
                }
                catch (final Throwable t) {
                    // Pruning failures are discarded, so this job returns Unit whether or not
                    // pruning succeeded.
                    ExceptionUtils.toFailure(t);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
