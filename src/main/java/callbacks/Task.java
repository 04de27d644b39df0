package callbacks;

import kotlin.jvm.functions.Function0;

/**
 * A deferred action; invoke() runs it and returns its result.
 */
public interface Task<R> extends Function0<R> {
}
