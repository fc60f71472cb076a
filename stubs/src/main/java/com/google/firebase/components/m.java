// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Refuses components whose dependencies form a cycle. */
public final class m {
  private m() {}

  /** Edges go from a component to every component providing an interface it depends on. */
  public static void a(List<d<?>> components) {
    // In this stub several single-value components may provide the same interface, whereas
    // Firebase's cycle detector throws when two non-set components provide one.
    Map<Class<?>, List<d<?>>> providers = new HashMap<>();
    for (d<?> component : components) {
      for (Class<?> cls : component.c()) {
        providers.computeIfAbsent(cls, k -> new ArrayList<>()).add(component);
      }
    }
    Set<d<?>> done = new HashSet<>();
    for (d<?> component : components) {
      visit(component, providers, new HashSet<>(), done);
    }
  }

  // Depth-first; meeting a component still on the path means a cycle.
  private static void visit(d<?> component, Map<Class<?>, List<d<?>>> providers, Set<d<?>> path, Set<d<?>> done) {
    if (done.contains(component)) {
      return;
    }
    if (!path.add(component)) {
      throw new t("These components depend on each other in a cycle: " + path);
    }
    for (n dependency : component.a()) {
      for (d<?> provider : providers.getOrDefault(dependency.a(), Collections.emptyList())) {
        visit(provider, providers, path, done);
      }
    }
    path.remove(component);
    done.add(component);
  }
}
