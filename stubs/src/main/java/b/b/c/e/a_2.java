// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package b.b.c.e;

/** Event: a payload published under its type. */
public class a_2<T> {
  private final Class<T> type;
  private final T payload;

  public a_2(Class<T> type, T payload) {
    this.type = type;
    this.payload = payload;
  }

  public Class<T> b() {
    return type;
  }

  public T a() {
    return payload;
  }
}
