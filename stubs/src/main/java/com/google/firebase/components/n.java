// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

/** Dependency of a component on an interface. */
public final class n {
  private final Class<?> iface;
  private final boolean required;

  public n(Class<?> iface, boolean required) {
    this.iface = iface;
    this.required = required;
  }

  public Class<?> a() {
    return iface;
  }

  public boolean c() {
    return required;
  }
}
