// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package b.b.c.e;

/** Event handler. */
public interface b_2<T> {
  void a(a_2<T> event);
}
