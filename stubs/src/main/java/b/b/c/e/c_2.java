// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package b.b.c.e;

/** Event publisher. */
public interface c_2 {
  void a(a_2<?> event);
}
