package task;

import kotlin.jvm.functions.Function0;

/**
 * A deferred action: run() runs it and returns its result; as a Function0, invoke() runs it too.
 */
public interface Task extends Function0<Object> {
    Object run();

    @Override
    default Object invoke() {
        return run();
    }
}
