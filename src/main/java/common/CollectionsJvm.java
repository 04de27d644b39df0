package common;

import kotlin.collections.CollectionsKt;

public final class CollectionsJvm {
    private CollectionsJvm() {
    }

    /** Throws ArithmeticException("Count overflow has happened."). */
    public static void throwCountOverflow() {
        CollectionsKt.throwCountOverflow();
    }
}
