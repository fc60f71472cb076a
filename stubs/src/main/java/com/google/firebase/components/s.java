// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

/** Lazy provider: asks the wrapped provider once, then returns that same instance. */
public class s<T> implements b.b.c.g.a_2<T> {
  private static final Object UNSET = new Object();
  private volatile Object instance = UNSET;
  private volatile b.b.c.g.a_2<T> provider;

  public s(b.b.c.g.a_2<T> provider) {
    this.provider = provider;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = instance;
    if (result == UNSET) {
      synchronized (this) {
        result = instance;
        if (result == UNSET) {
          result = provider.get();
          instance = result;
          provider = null; // let the factory and what it holds go
        }
      }
    }
    return (T) result;
  }
}
