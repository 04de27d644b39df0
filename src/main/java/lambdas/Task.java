package lambdas;

import kotlin.jvm.functions.Function0;

/**
 * A deferred action: call() runs it and returns its result; as a Function0, invoke() runs it too.
 */
public interface Task extends Function0<Object> {
    Object call();

    @Override
    default Object invoke() {
        return call();
    }
}
