/*
 * Coroutine lambda carrying an alias, a tag and a JSON parameter string, with two kinds. Kind 0
 * stores locally: paramsJson through the settings' putValue, the alias through putLabel when it is
 * non-empty, and the tag through the queue plans' putEntry when it is non-null. Kind 1 instead
 * calls the session state's execute with alias, tag and the parsed parameters, and returns the
 * boxed outcome. create copies the three strings and the kind into a new instance and keeps the
 * scope in value; invoke runs that copy once with Unit.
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
import org.json.JSONArray;
import outbox.AppContainer;

public final class SettingsSyncer extends BinarySuspendLambda implements SuspendFunction2 {
    public Object value;
    /**
     * 0 selects local storage; any other value is rebuilt by create as 1 and takes the execute
     * path.
     */
    public final int kind;
    public final String alias;
    public final String tag;
    public final String paramsJson;

    public SettingsSyncer(String alias, String tag, String paramsJson, Continuation completion, int kind) {
        super(completion);
        this.kind = kind;
        this.alias = alias;
        this.tag = tag;
        this.paramsJson = paramsJson;
    }

    @Override
    public final Continuation create(Continuation completion, Object obj2) {
        switch (this.kind) {
            case 0:
                String str = this.alias;
                String str2 = this.tag;
                String str3 = this.paramsJson;
                SettingsSyncer settingsSyncer = new SettingsSyncer(str, str2, str3, completion, 0);
                settingsSyncer.value = obj2;
                return settingsSyncer;
            default:
                String str4 = this.alias;
                String str5 = this.tag;
                String str6 = this.paramsJson;
                SettingsSyncer settingsSyncer2 = new SettingsSyncer(str4, str5, str6, completion, 1);
                settingsSyncer2.value = obj2;
                return settingsSyncer2;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0:
                CoroutineScope scope = (CoroutineScope) this.value;
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(result);
                String str = this.alias;
                String str2 = this.tag;
                String str3 = this.paramsJson;
                try {
                    Context context = AppContainer.appContext;
                    // Each store step sits in its own try block, so a failure in one is dropped
                    // and the later steps still run.
                    AppContainer.getSettings().putValue(str3);
                } catch (Throwable th) {
                    ExceptionUtils.toFailure(th);
                }
                // alias must be non-null here because length() is called on it; an empty alias
                // skips putLabel.
                if (str.length() > 0) {
                    try {
                        Context context2 = AppContainer.appContext;
                        AppContainer.getSettings().putLabel(str);
                    } catch (Throwable th2) {
                        ExceptionUtils.toFailure(th2);
                    }
                }
                // A null tag skips putEntry, while paramsJson is handed to putValue above whether
                // or not it is null.
                if (str2 != null) {
                    try {
                        Context context3 = AppContainer.appContext;
                        AppContainer.getQueuePlans().putEntry(str2);
                    } catch (Throwable th3) {
                        ExceptionUtils.toFailure(th3);
                    }
                }
                return Unit.INSTANCE;
            default:
                CoroutineScope scope2 = (CoroutineScope) this.value;
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(result);
                String str4 = this.alias;
                String str5 = this.tag;
                String str6 = this.paramsJson;
                Object outcome;
                try {
                    // A null paramsJson sends an empty JSONArray; a non-null one is parsed inside
                    // the try, so malformed JSON becomes a failure value rather than an exception.
                    // Example: the text [1, 2] is sent as a two-element array.
                    outcome = SessionManager.instance.getState().execute(str4, str5, str6 != null ? new JSONArray(str6) : new JSONArray());
                } catch (Throwable th4) {
                    outcome = ExceptionUtils.toFailure(th4);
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
                SettingsSyncer syncer = (SettingsSyncer) create(firstContinuation, firstArg);
                Unit unit = Unit.INSTANCE;
                // Kind 0 discards the body's value and returns Unit; kind 1 returns the boxed
                // outcome.
                syncer.invokeSuspend(unit);
                return unit;
            default:
                CoroutineScope second = (CoroutineScope) p1;
                Continuation secondContinuation = (Continuation) p2;
                return ((SettingsSyncer) create(secondContinuation, second)).invokeSuspend(Unit.INSTANCE);
        }
    }
}
