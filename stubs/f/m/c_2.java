/* Stand-in for Kotlin's kotlin.text.Charsets under a short name; hands on to it. */
package f.m;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class c_2 {
    public static final Charset a = Charsets.UTF_8;

    private c_2() {
    }
}
