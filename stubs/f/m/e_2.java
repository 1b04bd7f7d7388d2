/*
 * Stand-in for Kotlin's kotlin.text.StringsKt under a short name; hands on to it. The int and
 * Object parameters are the default-argument mask and marker of Kotlin's $default calls: the
 * callers pass the defaults themselves, so they are not read.
 */
package f.m;

import kotlin.text.StringsKt;

public final class e_2 {
    private e_2() {
    }

    public static boolean m(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean p(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static int w(CharSequence text, String string, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(text, string, startIndex, ignoreCase);
    }

    public static String k(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(text, oldValue, newValue, ignoreCase);
    }

    public static CharSequence L(CharSequence text) {
        return StringsKt.trim(text);
    }
}
