package app.ui;

import app.capture.model.SessionManager;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import functions.SuspendFunction2;
import app.company.CompanyInfo;
import app.records.DefaultCompanyInfo;
import app.records.RecordStore;
import app.sync.RemoteLoader;
import app.util.ExceptionUtils;
import error.Results;
import kotlin.Unit;

/**
 * BackgroundSyncCoroutine's kinds 0 and 1 (no caller builds BackgroundSyncCoroutine; the owner's
 * listener and getRecordStore, app.records.RecordStore/DefaultCompanyInfo, LoaderCallback and
 * app.sync.RemoteLoader exist nowhere), moved here unchanged. Kind 0 registers the owner's
 * listener, kind 1 loads company info into the record store.
 */
public final class BackgroundSyncCoroutine2 extends BinarySuspendLambda implements SuspendFunction2 {
    public final int kind;
    public final CaptureFormPanel owner;
    public Object value;

    public BackgroundSyncCoroutine2(CaptureFormPanel appHost, final Continuation continuation, final int n) {
        super(continuation);
        this.kind = n;
        this.owner = appHost;
    }

    @Override
    public final Continuation create(final Continuation continuation, final Object value) {
        // Each call gets a fresh instance carrying the value, so runs share no state.
        switch (this.kind) {
            case 1: {
                final BackgroundSyncCoroutine2 backgroundSyncCoroutine2 = new BackgroundSyncCoroutine2(this.owner, continuation, 1);
                backgroundSyncCoroutine2.value = value;
                return backgroundSyncCoroutine2;
            }
            case 0: {
                final BackgroundSyncCoroutine2 backgroundSyncCoroutine3 = new BackgroundSyncCoroutine2(this.owner, continuation, 0);
                backgroundSyncCoroutine3.value = value;
                return backgroundSyncCoroutine3;
            }
        }
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (this.kind) {
            case 1: {
                return ((BackgroundSyncCoroutine2)this.create((Continuation)o2, o)).invokeSuspend(Unit.INSTANCE);
            }
            case 0: {
                return ((BackgroundSyncCoroutine2)this.create((Continuation)o2, o)).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        switch (this.kind) {
            case 0: {
                final CoroutineScope coroutineScope = (CoroutineScope)this.value;
                final CoroutineSingletons coroutine_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
                // This rethrows if the coroutine was resumed with a failure. Nothing below
                // suspends, so COROUTINE_SUSPENDED is never returned.
                ExceptionUtils.throwIfFailure(o);
                Object o2;
                try {
                    SessionManager.fallbackInstance.addListener(this.owner.listener);
                    o2 = Unit.INSTANCE;
                }
                catch (final Throwable t) {
                    // A failure is wrapped in the Result instead of being thrown, so callers must
                    // check the Result to see it.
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
                        // Only Exception triggers the fallback. An Error goes to the outer catch
                        // and leaves the store's companyInfo unchanged.
                        companyInfo = RemoteLoader.load(recordStore.client, callback, recordStore.options, 4);
                    }
                    catch (final Exception e) {
                        // Loading failed: fall back to an info object built from the session alone
                        final Object companion = DefaultCompanyInfo.Companion;
                        companyInfo = DefaultCompanyInfo.create(recordStore.client.getSession().name, null, null, null, recordStore.options);
                    }
                    // Both the loaded path and the fallback path reach this line, so the store is
                    // updated whenever no Error occurred.
                    recordStore.companyInfo = companyInfo;
                    o3 = Unit.INSTANCE;
                }
                catch (final Throwable t) {
                    o3 = ExceptionUtils.toFailure(t);
                }
                return Results.box(o3);
            }
        }
    }
}
