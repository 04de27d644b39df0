package util;

import java.util.Collections;
import java.util.List;

/** One-element lists, as the catalogues build them. */
public final class SingletonLists {
    private SingletonLists() {
    }

    public static <T> List<T> singletonListOf(T value) {
        return Collections.singletonList(value);
    }
}
