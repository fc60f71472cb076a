// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package b.b.c.e;

import java.util.concurrent.Executor;

/** Event subscriber: handlers run on the given executor, or the bus's default one. */
public interface d {
  <T> void a(Class<T> type, b_2<? super T> handler);

  <T> void a(Class<T> type, Executor executor, b_2<? super T> handler);
}
