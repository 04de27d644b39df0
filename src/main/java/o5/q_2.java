package o5;

import kotlin.jvm.functions.Function3;

/**
 * A Function3 whose body is c(p1, p2, p3); invoke runs it.
 */
public interface q_2 extends Function3<Object, Object, Object, Object> {
    Object c(Object p1, Object p2, Object p3);

    @Override
    default Object invoke(Object p1, Object p2, Object p3) {
        return c(p1, p2, p3);
    }
}
