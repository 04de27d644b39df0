package functions;

import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;

/**
 * A two-argument function, marked as one that may suspend: invoke(p1, p2) runs it.
 */
public interface SuspendFunction2 extends Function2<Object, Object, Object>, SuspendFunction {
}
