package o5;

import kotlin.jvm.functions.Function0;

/**
 * A Function0 whose body is a(); invoke() runs it, so it passes wherever a Kotlin () -> Any? goes.
 */
public interface a_2 extends Function0<Object> {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
