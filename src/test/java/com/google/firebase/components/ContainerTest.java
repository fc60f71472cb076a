/*
 * Tests for the container class l, built from comp descriptions either directly or through a
 * registrar. Each test asserts one expected behaviour: lookup by interface with dependencies made
 * first and once, events held until start, refusal of missing or cyclic required dependencies, the
 * lookup rules for sets and undeclared types, and which eagerness levels a start builds. Every
 * container gets Runnable::run as its executor, which runs a task on the calling thread, so
 * effects can be checked right after each call.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class ContainerTest {
  interface Engine {}

  interface Car {
    Engine engine();
  }

  /**
   * Shared log of the values the factories made, in order. startBuildsEagerComponentsOnly clears
   * it between its two containers.
   */
  private final List<String> built = new ArrayList<>();

  private static <T> d<T> comp(Class<T> type, int eagerness, boolean single, g<T> factory, n... deps) {
    // The dependencies go into a HashSet, so listing the same one twice has no effect.
    return new d<>(Collections.singleton(type), new HashSet<>(Arrays.asList(deps)), eagerness, single, factory);
  }

  // A lazy single-value component that logs its name into built once made.
  private <T> d<T> logged(Class<T> type, int eagerness, T value) {
    // Marked single-valued, so a second lookup is expected not to log again.
    return comp(type, eagerness, true, c -> { built.add(String.valueOf(value)); return value; });
  }

  private static l container(d<?>... components) {
    return new l(Runnable::run, Collections.emptyList(), components);
  }

  @Test
  public void registrarComponentsResolveByInterfaceWithTheDependencyBuiltFirstAndOnce() {
    Engine engine = new Engine() {};
    d<Engine> engines = comp(Engine.class, d.LAZY, true, c -> { built.add("engine"); return engine; });
    d<Car> cars = comp(Car.class, d.LAZY, true, c -> {
      Engine handed = c.c(Engine.class).get();
      built.add("car");
      return () -> handed;
    }, new n(Engine.class, true));
    h registrar = () -> Arrays.asList(cars, engines);
    // The registrar lists Car before Engine, yet the log must show the engine first, because Car's
    // factory fetches its Engine before it logs.
    l container = new l(Runnable::run, Collections.singletonList(registrar));

    Car car = container.c(Car.class).get();
    assertSame(engine, car.engine());
    assertSame(car, container.c(Car.class).get());
    assertSame(engine, container.c(Engine.class).get());
    // Only two entries after three lookups show that each component was made once.
    assertEquals(Arrays.asList("engine", "car"), built);
  }

  @Test
  public void eventsReachSubscribersOnlyAfterStart() {
    l container = container();
    List<String> got = new ArrayList<>();
    container.c(b.b.c.e.d.class).get().a(String.class, event -> got.add(event.a()));
    b.b.c.e.c_2 publisher = container.c(b.b.c.e.c_2.class).get();

    publisher.a(new b.b.c.e.a_2<>(String.class, "early"));
    assertTrue(got.isEmpty());
    // The early event is only delivered here. After the start, delivery is immediate, as the late
    // event shows.
    container.a(false);
    assertEquals(Arrays.asList("early"), got);
    publisher.a(new b.b.c.e.a_2<>(String.class, "late"));
    assertEquals(Arrays.asList("early", "late"), got);
  }

  @Test
  public void brokenGraphsAreRefused() {
    assertThrows(t.class, () -> container(comp(Car.class, d.LAZY, true, c -> null, new n(Engine.class, true))));
    // With the dependency marked false, a missing Engine is accepted, so only required
    // dependencies are checked.
    container(comp(Car.class, d.LAZY, true, c -> null, new n(Engine.class, false))); // optional: fine

    t cycle = assertThrows(t.class, () -> container(
        comp(Car.class, d.LAZY, true, c -> null, new n(Engine.class, true)),
        comp(Engine.class, d.LAZY, true, c -> null, new n(Car.class, true))));
    assertTrue(cycle.getMessage(), cycle.getMessage().contains("cycle"));
  }

  @Test
  public void lookupsFollowTheRules() {
    l container = container(comp(String.class, d.LAZY, false, c -> "x"), comp(String.class, d.LAZY, false, c -> "y"),
        logged(Engine.class, d.LAZY, new Engine() {}),
        comp(Car.class, d.LAZY, true, c -> { c.c(Engine.class); return null; }));

    // The two components that are not single both contribute to one String set. A type nobody
    // provides gives an empty set, not null.
    assertEquals(new HashSet<>(Arrays.asList("x", "y")), container.d(String.class).get());
    assertTrue(container.d(Integer.class).get().isEmpty());
    assertNull(container.c(String.class)); // set members are not single values
    assertNull(container.c(Integer.class));
    IllegalArgumentException undeclared =
        assertThrows(IllegalArgumentException.class, () -> container.c(Car.class).get());
    assertTrue(undeclared.getMessage().contains(Engine.class.getName()));
  }

  @Test
  public void startBuildsEagerComponentsOnly() {
    d<?>[] components = {
      logged(String.class, d.ALWAYS, "always"),
      logged(Integer.class, d.DEFAULT_APP, 7),
      logged(Long.class, d.LAZY, 9L)
    };
    l defaultApp = container(components);
    // Both containers share the same component objects but are expected to build separately, since
    // otherApp logs "always" again after the clear.
    l otherApp = container(components);
    assertTrue(built.isEmpty());
    defaultApp.a(true);
    // Compared as sets because the order of eager builds is not checked. The LAZY Long is never
    // built.
    assertEquals(new HashSet<>(Arrays.asList("always", "7")), new HashSet<>(built));
    built.clear();
    otherApp.a(false);
    assertEquals(Arrays.asList("always"), built);
  }
}
