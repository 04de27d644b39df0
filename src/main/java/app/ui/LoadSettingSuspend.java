package app.ui;

import app.coroutines2.BinarySuspendLambda;
import app.util.ExceptionUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import o5.p_2;

/**
 * Loads My day through repo.loadActivities for the current connKey value, with enabled as the
 * forced refresh and a PreferenceFlagAction built with 6 as the client provider.
 */
public final class LoadSettingSuspend extends BinarySuspendLambda implements p_2 {
    public final boolean enabled;
    public final MyDayPage owner;

    public LoadSettingSuspend(MyDayPage myDayPage, boolean z, Continuation continuation) {
        super(continuation);
        this.owner = myDayPage;
        this.enabled = z;
    }

    /**
     * Each start gets a new copy with the same owner and enabled; the obj argument is not kept.
     */
    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new LoadSettingSuspend(this.owner, this.enabled, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((LoadSettingSuspend) create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ExceptionUtils.throwIfFailure(obj);
        MyDayPage myDayPage = this.owner;
        // Whatever loadActivities returns is returned unchanged.
        return myDayPage.repo.loadActivities(new PreferenceFlagAction(myDayPage, 6), (String) myDayPage.connKey.invoke(), myDayPage.prefs, this.enabled);
    }
}
