/*
 * Stand-in for the outside HTTP library's error: a failed request, whose c() gives the error text
 * (the server's reply where there was one).
 */
package c.b.e;

public final class a_2 extends Exception {
    public a_2(String text, Throwable cause) {
        super(text, cause);
    }

    public String c() {
        return getMessage();
    }
}
