/*
 * Coroutine lambda that hands six login settings to LeadExtractor.parse and runs the parsed result
 * through the capture controller of the given panel's engine. create copies all constructor values
 * into a new instance and stores the coroutine scope in value; invoke builds that copy and runs
 * invokeSuspend once with Unit. Any failure while parsing or processing yields null to the caller
 * instead of an exception.
 */
package app.ui;

import app.address.LeadExtractor;
import app.assist.state.CaptureController;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import app.util.ExceptionUtils;
import kotlin.Result.Failure;
import kotlin.Unit;
import java.util.Set;
import functions.SuspendFunction2;

public final class LoginRequest extends BinarySuspendLambda implements SuspendFunction2 {
    /**
     * Set by create to the CoroutineScope argument; an instance built straight from the
     * constructor leaves it null.
     */
    public Object value;
    public final CaptureFormPanel repo;
    public final String serverUrl;
    public final String userName;
    public final String apiKey;
    public final String secret;
    public final String scope;
    public final boolean forceRefresh;

    public LoginRequest(CaptureFormPanel repo, String serverUrl, String userName, String apiKey, String secret, String scope, boolean forceRefresh, Continuation continuation) {
        super(continuation);
        this.repo = repo;
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.apiKey = apiKey;
        this.secret = secret;
        this.scope = scope;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final Continuation create(Continuation completion, Object obj2) {
        String scope = this.scope;
        boolean forceRefresh = this.forceRefresh;
        LoginRequest loginRequest = new LoginRequest(this.repo, this.serverUrl, this.userName, this.apiKey, this.secret, scope, forceRefresh, completion);
        loginRequest.value = obj2;
        return loginRequest;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ExceptionUtils.throwIfFailure(result);
        CaptureFormPanel captureFormPanel = this.repo;
        String serverUrl = this.serverUrl;
        String userName = this.userName;
        String apiKey = this.apiKey;
        String secret = this.secret;
        String scope = this.scope;
        boolean forceRefresh = this.forceRefresh;
        Object outcome;
        try {
            // The engine and its controller are fetched when the body runs, so they reflect the
            // panel's state at that moment, not when the lambda was built.
            CaptureController controller = captureFormPanel.getEngine().controller;
            Set fieldNames = LeadExtractor.fieldNames;
            outcome = controller.process(LeadExtractor.parse(serverUrl, userName, apiKey, secret, scope, forceRefresh));
        } catch (Throwable exception) {
            outcome = ExceptionUtils.toFailure(exception);
        }
        // Both a caught failure and a Failure returned by process itself map to null, so callers
        // cannot tell the two apart; any other value is returned unchanged.
        return outcome instanceof Failure ? null : outcome;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        CoroutineScope coroutineScope = (CoroutineScope) p1;
        Continuation continuation = (Continuation) p2;
        // The cast is valid because create always returns a LoginRequest.
        return ((LoginRequest) create(continuation, coroutineScope)).invokeSuspend(Unit.INSTANCE);
    }
}
