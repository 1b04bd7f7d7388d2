/* Stand-in for the outside HTTP library's reply listener: a gets a failure, b a reply's body. */
package c.b.g;

public interface p {
    void a(c.b.e.a_2 error);

    void b(String response);
}
