package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Container built from the event bus r, each registrar's components and the non-null extra
 * components; providers are looked up by class afterwards.
 */
public class l extends a_2 {
  // Returned for interfaces that have no set providers
  private static final b.b.c.g.a_2<Set<Object>> e = () -> Collections.emptySet();
  private final Map<d<?>, s<?>> a = new HashMap<>();
  private final Map<Class<?>, s<?>> b = new HashMap<>();
  private final Map<Class<?>, s<Set<?>>> c = new HashMap<>();
  private final r d_3;

  public l(Executor executor, Iterable<h> registrars, d<?>... additionalComponents) {
    this.d_3 = new r(executor);
    ArrayList components = new ArrayList();
    Class[] eventInterfaces = new Class[2];
    eventInterfaces[0] = b.b.c.e.d.class;
    eventInterfaces[1] = b.b.c.e.c_2.class;
    // The bus d_3 goes in first as an ordinary component, listed under both event interfaces, so
    // other components can depend on it like any other.
    components.add(d.a(this.d_3, r.class, eventInterfaces));
    for (h registrar : registrars) {
      components.addAll(registrar.getComponents());
    }
    for (d component : additionalComponents) {
      if (component != null) {
        components.add(component);
      }
    }
    m.a(components);
    for (d component : (List<d>) components) {
      // The factory call sits inside a lambda and does not run here; the lambda passes this
      // container so the instance is built against the finished maps.
      this.a.put(component, new s<>(() -> component.b().a(new v(component, this))));
    }
    // a() must run before b(): a() fills b and then c() checks required dependencies only against
    // b.
    a();
    b();
  }

  private void a() {
    for (Map.Entry<d<?>, s<?>> entry : this.a.entrySet()) {
      d<?> key = entry.getKey();
      if (key.g()) {
        s<?> value = entry.getValue();
        Iterator it = key.c().iterator();
        while (it.hasNext()) {
          // If two such components list the same class, whichever HashMap iteration reaches last
          // wins, and that order is unspecified.
          this.b.put((Class) it.next(), value);
        }
      }
    }
    c();
  }

  private void b() {
    HashMap providersByInterface = new HashMap();
    for (Map.Entry<d<?>, s<?>> entry : this.a.entrySet()) {
      d<?> key = entry.getKey();
      if (!key.g()) {
        s<?> value = entry.getValue();
        Iterator it = key.c().iterator();
        while (it.hasNext()) {
          Class cls = (Class) it.next();
          if (!providersByInterface.containsKey(cls)) {
            providersByInterface.put(cls, new HashSet());
          }
          ((Set) providersByInterface.get(cls)).add(value);
        }
      }
    }
    for (Map.Entry entry : (Set<Map.Entry>) providersByInterface.entrySet()) {
      Set providers = (Set) entry.getValue();
      this.c.put((Class) entry.getKey(), new s<>(() -> {
        Set instances = new HashSet();
        for (Object provider : providers) {
          // The set is rebuilt on every call, from all providers for the interface.
          instances.add(((s) provider).get());
        }
        return Collections.unmodifiableSet(instances);
      }));
    }
  }

  private void c() {
    for (d<?> component : this.a.keySet()) {
      for (n dependency : component.a()) {
        // Only dependencies with c() true are checked, and only against b, so a set provider in c
        // never satisfies one; the first miss throws.
        if (dependency.c() && !this.b.containsKey(dependency.a())) {
          throw new t(String.format("Unsatisfied dependency for component %s: %s", component, dependency.a()));
        }
      }
    }
  }

  public void a(boolean eagerAllowed) {
    for (Map.Entry<d<?>, s<?>> entry : this.a.entrySet()) {
      d<?> key = entry.getKey();
      s<?> value = entry.getValue();
      // e() components are always fetched, f() ones only when eagerAllowed; the queued events are
      // released after these gets.
      if (key.e() || (key.f() && eagerAllowed)) {
        value.get();
      }
    }
    this.d_3.a();
  }

  @Override
  public <T> b.b.c.g.a_2<T> c(Class<T> cls) {
    u.a(cls, "Null interface requested.");
    // Null when no single provider was registered for cls.
    return (b.b.c.g.a_2<T>) this.b.get(cls);
  }

  @Override
  public <T> b.b.c.g.a_2<Set<T>> d(Class<T> cls) {
    s<Set<?>> provider = this.c.get(cls);
    // Never null: an interface with no set providers yields the shared empty set.
    return provider != null ? (b.b.c.g.a_2) provider : (b.b.c.g.a_2) e;
  }
}
