package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Container built from the event bus, each registrar's components and the non-null extra
 * components; providers are looked up by class afterwards.
 */
public class l extends a_2 {
  // Returned for interfaces that have no set providers
  private static final b.b.c.g.a_2<Set<Object>> EMPTY_SET_PROVIDER = () -> Collections.emptySet();
  private final Map<d<?>, s<?>> componentProviders = new HashMap<>();
  private final Map<Class<?>, s<?>> singleProviders = new HashMap<>();
  private final Map<Class<?>, s<Set<?>>> setProviders = new HashMap<>();
  private final EventBus eventBus;

  public l(Executor executor, Iterable<h> registrars, d<?>... additionalComponents) {
    this.eventBus = new EventBus(executor);
    List<d<?>> components = new ArrayList<>();
    // The bus goes in first as an ordinary component, listed under both event interfaces, so
    // other components can depend on it like any other.
    components.add(d.a(this.eventBus, EventBus.class, b.b.c.e.d.class, b.b.c.e.c_2.class));
    for (h registrar : registrars) {
      components.addAll(registrar.getComponents());
    }
    for (d<?> component : additionalComponents) {
      if (component != null) {
        components.add(component);
      }
    }
    m.a(components);
    for (d<?> component : components) {
      // The factory call sits inside a lambda and does not run here; the lambda passes this
      // container so the instance is built against the finished maps.
      this.componentProviders.put(component, new s<>(() -> component.b().a(new v(component, this))));
    }
    // registerSingleProviders() must run before registerSetProviders(): it fills singleProviders
    // and then checkRequiredDependencies() checks required dependencies only against those.
    registerSingleProviders();
    registerSetProviders();
  }

  private void registerSingleProviders() {
    for (Map.Entry<d<?>, s<?>> entry : this.componentProviders.entrySet()) {
      d<?> key = entry.getKey();
      if (key.g()) {
        s<?> value = entry.getValue();
        for (Class<?> cls : key.c()) {
          // If two such components list the same class, whichever HashMap iteration reaches last
          // wins, and that order is unspecified.
          this.singleProviders.put(cls, value);
        }
      }
    }
    checkRequiredDependencies();
  }

  private void registerSetProviders() {
    Map<Class<?>, Set<s<?>>> providersByInterface = new HashMap<>();
    for (Map.Entry<d<?>, s<?>> entry : this.componentProviders.entrySet()) {
      d<?> key = entry.getKey();
      if (!key.g()) {
        s<?> value = entry.getValue();
        for (Class<?> cls : key.c()) {
          if (!providersByInterface.containsKey(cls)) {
            providersByInterface.put(cls, new HashSet<>());
          }
          providersByInterface.get(cls).add(value);
        }
      }
    }
    for (Map.Entry<Class<?>, Set<s<?>>> entry : providersByInterface.entrySet()) {
      Set<s<?>> providers = entry.getValue();
      this.setProviders.put(entry.getKey(), new s<>(() -> {
        Set<Object> instances = new HashSet<>();
        for (s<?> provider : providers) {
          // The set is rebuilt on every call, from all providers for the interface.
          instances.add(provider.get());
        }
        return Collections.unmodifiableSet(instances);
      }));
    }
  }

  private void checkRequiredDependencies() {
    for (d<?> component : this.componentProviders.keySet()) {
      for (n dependency : component.a()) {
        // Only dependencies with c() true are checked, and only against singleProviders, so a set
        // provider never satisfies one; the first miss throws.
        if (dependency.c() && !this.singleProviders.containsKey(dependency.a())) {
          throw new t(String.format("Unsatisfied dependency for component %s: %s", component, dependency.a()));
        }
      }
    }
  }

  public void a(boolean eagerAllowed) {
    for (Map.Entry<d<?>, s<?>> entry : this.componentProviders.entrySet()) {
      d<?> key = entry.getKey();
      s<?> value = entry.getValue();
      // e() components are always fetched, f() ones only when eagerAllowed; the queued events are
      // released after these gets.
      if (key.e() || (key.f() && eagerAllowed)) {
        value.get();
      }
    }
    this.eventBus.startPublishing();
  }

  @Override
  public <T> b.b.c.g.a_2<T> c(Class<T> cls) {
    u.a(cls, "Null interface requested.");
    // Null when no single provider was registered for cls.
    return (b.b.c.g.a_2<T>) this.singleProviders.get(cls);
  }

  @Override
  public <T> b.b.c.g.a_2<Set<T>> d(Class<T> cls) {
    s<Set<?>> provider = this.setProviders.get(cls);
    // Never null: an interface with no set providers yields the shared empty set.
    return provider != null ? (b.b.c.g.a_2) provider : (b.b.c.g.a_2) EMPTY_SET_PROVIDER;
  }
}
