package lambdas;

/**
 * A one-argument function: apply(p) computes it; as a Kotlin Function1, invoke(p) does too.
 */
public interface Function1 extends kotlin.jvm.functions.Function1<Object, Object> {
    Object apply(Object p);

    @Override
    default Object invoke(Object p) {
        return apply(p);
    }
}
