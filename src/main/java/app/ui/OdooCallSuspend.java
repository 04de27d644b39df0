/*
 * Wraps a single remote call as a coroutine body. invoke builds a fresh copy bound to the given
 * scope and completion, then runs invokeSuspend straight away. That body parses the argument text
 * into a JSONArray and passes it, with the model and method, to the client's Odoo connection.
 * Anything thrown is turned into a failure value before boxing. The state number is carried into
 * each copy, and its three branches perform the same steps, so every state yields the same
 * outcome.
 */
package app.ui;

import org.json.JSONArray;

// Runs one Odoo call with a model, a method and JSON arguments, wrapping the outcome or the failure as a result.
public final class OdooCallSuspend extends app.coroutines2.BinarySuspendLambda implements o5.p_2 {
  /**
   * Holds the value handed to create, the CoroutineScope that invokeSuspend reads back by cast; it
   * stays null on an instance built directly by the constructor.
   */
  public java.lang.Object result;
  /**
   * Selects the branch in create, invokeSuspend and invoke. create keeps 0 and 1 as they are, but
   * any other value becomes 2 in the copy it returns.
   */
  public final int state;
  public final Navigator client;
  /**
   * argsJson may be null, which sends an empty argument array instead.
   */
  public final java.lang.String model, method, argsJson;

  public OdooCallSuspend(Navigator client, java.lang.String model, java.lang.String method, java.lang.String argsJson, kotlin.coroutines.Continuation uCont, int state) {
    super(uCont);
    this.state = state;
    this.client = client;
    this.model = model;
    this.method = method;
    this.argsJson = argsJson;
  }

  /**
   * Returns a new instance rather than changing this one, so one lambda object can start several
   * independent runs; value becomes the new copy's result.
   */
  @Override public final kotlin.coroutines.Continuation create(kotlin.coroutines.Continuation completion, Object value) {
    switch (state) {
      case 0:
        final OdooCallSuspend nextCont = new OdooCallSuspend(client, model, method, argsJson, completion, 0);
        nextCont.result = value;
        return nextCont;
      case 1:
        final OdooCallSuspend nextCont1 = new OdooCallSuspend(client, model, method, argsJson, completion, 1);
        nextCont1.result = value;
        return nextCont1;
      default:
        final OdooCallSuspend nextCont2 = new OdooCallSuspend(client, model, method, argsJson, completion, 2);
        nextCont2.result = value;
        return nextCont2;
    }
  }

  @Override public final java.lang.Object invokeSuspend(java.lang.Object $result) {
    switch (this.state) {
      case 0:
        final kotlinx.coroutines.CoroutineScope $this$invokeSuspend = (kotlinx.coroutines.CoroutineScope) this.result;
        final kotlin.coroutines.intrinsics.CoroutineSingletons COROUTINE_SUSPENDED = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure, before any remote call is made.
        kotlin.ResultKt.throwOnFailure($result);
        java.lang.Object value;
        try {
          // Parsing sits inside the try, so malformed argsJson ends up as a failure value, just
          // like an error thrown by the call itself, instead of escaping.
          value = client.getOdoo().call(model, method, argsJson != null ? new JSONArray(argsJson) : new JSONArray());
        } catch (Throwable e) {
          value = kotlin.ResultKt.createFailure(e);
        }
        // h always returns a new kotlin.Result holding value. The call runs to completion within this
        // method.
        return error.Results.box(value);
      case 1:
        final kotlinx.coroutines.CoroutineScope $this$invokeSuspend1 = (kotlinx.coroutines.CoroutineScope) this.result;
        final kotlin.coroutines.intrinsics.CoroutineSingletons COROUTINE_SUSPENDED1 = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure($result);
        java.lang.Object value1;
        try {
          value1 = client.getOdoo().call(model, method, argsJson != null ? new JSONArray(argsJson) : new JSONArray());
        } catch (Throwable e) {
          value1 = kotlin.ResultKt.createFailure(e);
        }
        return error.Results.box(value1);
      default:
        final kotlinx.coroutines.CoroutineScope $this$invokeSuspend2 = (kotlinx.coroutines.CoroutineScope) this.result;
        final kotlin.coroutines.intrinsics.CoroutineSingletons COROUTINE_SUSPENDED2 = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure($result);
        java.lang.Object value2;
        try {
          value2 = client.getOdoo().call(model, method, argsJson != null ? new JSONArray(argsJson) : new JSONArray());
        } catch (Throwable e) {
          value2 = kotlin.ResultKt.createFailure(e);
        }
        return error.Results.box(value2);
    }
  }

  /**
   * arg0 becomes result and arg1 the completion. h then runs at once with kotlin.Unit.INSTANCE.
   */
  @Override public final java.lang.Object invoke(java.lang.Object arg0, java.lang.Object arg1) {
    // arg1 must be a Continuation and arg0 a CoroutineScope, or the casts throw ClassCastException
    // before any call runs.
    switch (state) {
      case 0:
        return ((OdooCallSuspend)create((kotlin.coroutines.Continuation)arg1, (kotlinx.coroutines.CoroutineScope)arg0)).invokeSuspend(kotlin.Unit.INSTANCE);
      case 1:
        return ((OdooCallSuspend)create((kotlin.coroutines.Continuation)arg1, (kotlinx.coroutines.CoroutineScope)arg0)).invokeSuspend(kotlin.Unit.INSTANCE);
      default:
        return ((OdooCallSuspend)create((kotlin.coroutines.Continuation)arg1, (kotlinx.coroutines.CoroutineScope)arg0)).invokeSuspend(kotlin.Unit.INSTANCE);
    }}
}
