package app.func;

import kotlin.jvm.functions.Function0;

/**
 * A deferred action: execute() runs it and returns its result; as a Function0, invoke() runs it too.
 */
public interface Task<R> extends Function0<R> {
    R execute();

    @Override
    default R invoke() {
        return execute();
    }
}
