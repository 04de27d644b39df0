package o5;

import kotlin.jvm.functions.Function2;

/**
 * A Function2; implementers write invoke(p1, p2) themselves.
 */
public interface p_2 extends Function2<Object, Object, Object> {
}
