// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

/** Lazy provider: asks the wrapped provider once, then returns that same instance. */
public class s<T> implements b.b.c.g.a_2<T> {
  private final b.b.c.g.a_2<T> provider;
  private boolean built;
  private T instance;

  public s(b.b.c.g.a_2<T> provider) {
    this.provider = provider;
  }

  @Override
  public synchronized T get() {
    if (!built) {
      instance = provider.get();
      built = true;
    }
    return instance;
  }
}
