// Stand-in for outside code that cannot be had here, written from its callers (l, r).
package com.google.firebase.components;

/** Thrown when the components cannot be wired. */
public class t extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public t(String message) {
    super(message);
  }
}
