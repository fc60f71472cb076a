// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

import java.util.Set;

/** Container: providers looked up by interface. */
public abstract class a_2 {
  /** The single-value provider for cls, or null. */
  public abstract <T> b.b.c.g.a_2<T> c(Class<T> cls);

  /** The provider of every set member for cls; never null. */
  public abstract <T> b.b.c.g.a_2<Set<T>> d(Class<T> cls);
}
