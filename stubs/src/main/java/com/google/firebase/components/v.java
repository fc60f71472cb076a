// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

/** The container handed to one component's factory: only its declared dependencies resolve. */
final class v extends a_2 {
  private final Set<Class<?>> declared = new HashSet<>();
  private final a_2 container;

  v(d<?> component, a_2 container) {
    for (n dependency : component.a()) {
      declared.add(dependency.a());
    }
    this.container = container;
  }

  private void check(Class<?> cls) {
    if (!declared.contains(cls)) {
      throw new IllegalArgumentException(cls.getName() + " is not among the dependencies this component declared");
    }
  }

  @Override
  public <T> b.b.c.g.a_2<T> c(Class<T> cls) {
    check(cls);
    return container.c(cls);
  }

  @Override
  public <T> b.b.c.g.a_2<Set<T>> d(Class<T> cls) {
    check(cls);
    return container.d(cls);
  }
}
