/* Stand-in for the outside alert dialog library's button click listener. */
package c.c.a.a.k;

public interface a_2 {
    void a();
}
