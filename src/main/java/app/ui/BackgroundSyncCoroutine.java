package app.ui;

import android.content.Context;

import java.util.LinkedHashSet;

import common.SetUtils;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import functions.SuspendFunction2;
import app.media.AttachVault;
import app.util.ExceptionUtils;
import kotlin.Unit;
import outbox.AppContainer;

/**
 * Coroutine body that prunes the attachment cache (kinds 0 and 1 are BackgroundSyncCoroutine2's).
 */
public final class BackgroundSyncCoroutine extends BinarySuspendLambda implements SuspendFunction2 {
    public final int kind;
    public final CaptureFormPanel owner;
    public Object value;

    public BackgroundSyncCoroutine(CaptureFormPanel appHost, final Continuation continuation, final int n) {
        super(continuation);
        this.kind = n;
        this.owner = appHost;
    }

    @Override
    public final Continuation create(final Continuation continuation, final Object value) {
        // Each call gets a fresh instance carrying the value, so runs share no state. Every kind
        // becomes 2.
        switch (this.kind) {
            default: {
                final BackgroundSyncCoroutine backgroundSyncCoroutine = new BackgroundSyncCoroutine(this.owner, continuation, 2);
                backgroundSyncCoroutine.value = value;
                return backgroundSyncCoroutine;
            }
        }
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (this.kind) {
            // This branch discards the body's result and always returns Unit, so a pruning failure
            // never reaches the caller.
            default: {
                final BackgroundSyncCoroutine backgroundSyncCoroutine = (BackgroundSyncCoroutine)this.create((Continuation)o2, o);
                final Unit instance = Unit.INSTANCE;
                backgroundSyncCoroutine.invokeSuspend(instance);
                return instance;
            }
        }
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        switch (this.kind) {
            default: {
                final CoroutineScope coroutineScope3 = (CoroutineScope)this.value;
                final CoroutineSingletons coroutine_SUSPENDED3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(o);
                try {
                    final Context vaultContext = AttachVault.app;
                    final Context appContext = AppContainer.appContext;
                    // The set kept is the drafts' session keys plus the owner's session key.
                    AttachVault.INSTANCE.prune(new LinkedHashSet<>(SetUtils.plus(AppContainer.drafts().sessionKeys(), this.owner.getSessionKey())));
                }
                catch (final Throwable t) {
                    // The failure is built and dropped, so a pruning error is silently ignored.
                    ExceptionUtils.toFailure(t);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
