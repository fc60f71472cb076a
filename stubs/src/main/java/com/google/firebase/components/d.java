// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Component: the interfaces it provides, what it needs, when it is built and its factory. */
public final class d<T> {
  /** Eagerness: built on first use, always at start, at start of the default app only. */
  public static final int LAZY = 0, ALWAYS = 1, DEFAULT_APP = 2;

  private final Set<Class<? super T>> provided;
  private final Set<n> deps;
  private final int eagerness;
  private final boolean single;
  private final g<T> factory;

  /** single: one value per interface (c); otherwise a member of the interface's set (d). */
  public d(Set<Class<? super T>> provided, Set<n> deps, int eagerness, boolean single, g<T> factory) {
    this.provided = Collections.unmodifiableSet(new HashSet<>(provided));
    this.deps = Collections.unmodifiableSet(new HashSet<>(deps));
    this.eagerness = eagerness;
    this.single = single;
    this.factory = factory;
  }

  /** A lazy single-value component providing the ready instance under type and more. */
  @SafeVarargs
  public static <T> d<T> a(T instance, Class<T> type, Class<? super T>... more) {
    Set<Class<? super T>> provided = new HashSet<>();
    provided.add(type);
    for (Class<? super T> cls : more) {
      provided.add(cls);
    }
    return new d<>(provided, Collections.emptySet(), LAZY, true, container -> instance);
  }

  public Set<n> a() {
    return deps;
  }

  public g<T> b() {
    return factory;
  }

  public Set<Class<? super T>> c() {
    return provided;
  }

  public boolean e() {
    return eagerness == ALWAYS;
  }

  public boolean f() {
    return eagerness == DEFAULT_APP;
  }

  public boolean g() {
    return single;
  }

  @Override
  public String toString() {
    // This stub shows only the provided interfaces, while Firebase's Component.toString also lists
    // its instantiation, type and dependencies.
    return "Component" + provided;
  }
}
