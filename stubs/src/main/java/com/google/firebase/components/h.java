// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

import java.util.List;

/** Registrar: hands its components to the container. */
public interface h {
  List<d<?>> getComponents();
}
