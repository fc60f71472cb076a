// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

/** Component factory: builds the instance from a container. */
public interface g<T> {
  T a(a_2 container);
}
