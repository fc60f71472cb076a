package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements b.b.c.e.d, b.b.c.e.c_2 {
  private final Executor c;
  private Queue<b.b.c.e.a_2<?>> b = new ArrayDeque<>();
  private final Map<Class<?>, ConcurrentHashMap<b.b.c.e.b_2<Object>, Executor>> a = new HashMap<>();

  r(Executor executor) {
    this.c = executor;
  }

  private synchronized Set<Map.Entry<b.b.c.e.b_2<Object>, Executor>> b(b.b.c.e.a_2<?> event) {
    Map<b.b.c.e.b_2<Object>, Executor> map = this.a.get(event.b());
    return map == null ? Collections.emptySet() : map.entrySet();
  }

  void a() {
    Queue<b.b.c.e.a_2<?>> pending = null;
    synchronized (this) {
      if (this.b != null) {
        pending = this.b;
        this.b = null;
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
      if (this.b != null) {
        this.b.add(event);
        return;
      }
    }
    for (Map.Entry<b.b.c.e.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((b.b.c.e.b_2) entry.getKey()).a(event));
    }
  }

  @Override
  public <T> void a(Class<T> cls, b.b.c.e.b_2<? super T> handler) {
    a(cls, this.c, handler);
  }

  @Override
  public synchronized <T> void a(Class<T> cls, Executor executor, b.b.c.e.b_2<? super T> handler) {
    u.a(cls);
    u.a(handler);
    u.a(executor);
    if (!this.a.containsKey(cls)) {
      this.a.put(cls, new ConcurrentHashMap<>());
    }
    this.a.get(cls).put((b.b.c.e.b_2<Object>) handler, executor);
  }
}
