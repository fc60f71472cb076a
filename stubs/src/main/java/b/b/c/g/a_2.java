// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package b.b.c.g;

/** Provider of a T. */
public interface a_2<T> {
  T get();
}
