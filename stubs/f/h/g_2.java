/* Stand-in for Kotlin's kotlin.collections.ArraysKt under a short name; hands on to it. */
package f.h;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class g_2 {
    private g_2() {
    }

    public static <T> List<T> d(T[] elements) {
        return ArraysKt.asList(elements);
    }
}
