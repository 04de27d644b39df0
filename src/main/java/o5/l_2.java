package o5;

import kotlin.jvm.functions.Function1;

/**
 * A Function1 whose body is e(p1); invoke(p1) runs it.
 */
public interface l_2 extends Function1<Object, Object> {
    Object e(Object p1);

    @Override
    default Object invoke(Object p1) {
        return e(p1);
    }
}
