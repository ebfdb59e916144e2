/*
 * Keeps listeners per Event key in the order they were added, and fire calls them synchronously on
 * the caller's thread.
 */
package dev.selrizo.cmdmc.system.events.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventManager {

    private final Map<Event, List<Consumer<?>>> listeners = new HashMap<>();

    public <T> void addListener(Event<T> type, Consumer<T> listener) {
        // Duplicates are not filtered, so a consumer added twice runs twice per fire.
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> void fire(Event<T> type, T event) {
        // Listener failures are logged and not passed on to the caller
        try {
            // An event with no registered listeners is a no-op.
            List<Consumer<?>> consumers = listeners.get(type);
            if (consumers != null) {
                for (Consumer<?> consumer : consumers) {
                    ((Consumer<T>) consumer).accept(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to fire Event");
        }
    }
}
