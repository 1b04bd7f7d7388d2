/*
 * Stand-in for the outside HTTP request library, under the short name that the screens call:
 * b(url) starts a POST request to url. The real library can't be had here.
 */
package c.b;

public final class a_2 {
    private a_2() {
    }

    public static c.b.c.a_2.j b(String url) {
        return new c.b.c.a_2.j(url);
    }
}
