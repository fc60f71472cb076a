/*
 * Holds published events in a queue until startPublishing runs, and from then on hands each event
 * straight to the handlers registered for its type. The map key is the Class that event.b()
 * returns. Each handler runs on the executor it was registered with, or on the bus's default
 * executor. The queue and the handler map are shared, guarded by this object's lock.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements b.b.c.e.d, b.b.c.e.c_2 {
  private final Executor defaultExecutor;
  /**
   * Non-null until startPublishing runs. While it exists, published events wait here, and null
   * marks the bus as started.
   */
  private Queue<b.b.c.e.a_2<?>> pendingEvents = new ArrayDeque<>();
  private final Map<Class<?>, ConcurrentHashMap<b.b.c.e.b_2<Object>, Executor>> handlersByType = new HashMap<>();

  EventBus(Executor executor) {
    this.defaultExecutor = executor;
  }

  private synchronized Set<Map.Entry<b.b.c.e.b_2<Object>, Executor>> handlersFor(b.b.c.e.a_2<?> event) {
    Map<b.b.c.e.b_2<Object>, Executor> map = this.handlersByType.get(event.b());
    // A type with no handlers yields an empty set, so its events are dropped. The entry set is a
    // live view of a ConcurrentHashMap, so callers can iterate it after the lock is released while
    // registrations still add to it.
    return map == null ? Collections.emptySet() : map.entrySet();
  }

  void startPublishing() {
    Queue<b.b.c.e.a_2<?>> pending = null;
    synchronized (this) {
      // Only the first call finds a queue. Taking it and setting the field to null under the lock
      // means the replayed events, and any published later, go straight to the handlers.
      if (this.pendingEvents != null) {
        pending = this.pendingEvents;
        this.pendingEvents = null;
      }
    }
    // Deliver the events queued before the bus was started
    if (pending != null) {
      for (b.b.c.e.a_2<?> event : pending) {
        a(event);
      }
    }
  }

  public void a(b.b.c.e.a_2<?> event) {
    u.a(event);
    synchronized (this) {
      // The check and the enqueue share one lock with startPublishing, so an event never slips in
      // after the queue has been taken.
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      }
    }
    for (Map.Entry<b.b.c.e.b_2<Object>, Executor> entry : handlersFor(event)) {
      entry.getValue().execute(() -> ((b.b.c.e.b_2) entry.getKey()).a(event));
    }
  }

  @Override
  public <T> void a(Class<T> cls, b.b.c.e.b_2<? super T> handler) {
    // The two-argument form runs the handler on the executor given to the constructor.
    a(cls, this.defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void a(Class<T> cls, Executor executor, b.b.c.e.b_2<? super T> handler) {
    u.a(cls);
    u.a(handler);
    u.a(executor);
    if (!this.handlersByType.containsKey(cls)) {
      this.handlersByType.put(cls, new ConcurrentHashMap<>());
    }
    // Registering the same handler again for a type keeps a single entry and replaces its
    // executor.
    this.handlersByType.get(cls).put((b.b.c.e.b_2<Object>) handler, executor);
  }
}
