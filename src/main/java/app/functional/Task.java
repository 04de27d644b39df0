package app.functional;

import kotlin.jvm.functions.Function0;

/**
 * A deferred action: execute() runs it and returns its result; as a Function0, invoke() runs it too.
 */
public interface Task extends Function0<Object> {
    Object execute();

    @Override
    default Object invoke() {
        return execute();
    }
}
