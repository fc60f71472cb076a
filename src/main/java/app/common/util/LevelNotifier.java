/*
 * Keeps one static list of listeners and calls each of them, in registration order, with every
 * level given to notifyLevel.
 */
package app.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each new sound level to the registered listeners.
 */
public final class LevelNotifier {
    public interface Listener {
        void onLevelChanged(float level, double peak);
    }

    /**
     * A copy-on-write list lets a listener unregister during notifyLevel, because the loop walks a
     * snapshot. A listener registered twice hears each level twice.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        listeners.add(listener);
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyLevel(float level, double peak) {
        for (Listener listener : listeners) {
            listener.onLevelChanged(level, peak);
        }
    }
}
