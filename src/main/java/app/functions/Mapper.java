package app.functions;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function: map(p) computes it; as a Function1, invoke(p) does too.
 */
public interface Mapper extends Function1<Object, Object> {
    Object map(Object p);

    @Override
    default Object invoke(Object p) {
        return map(p);
    }
}
