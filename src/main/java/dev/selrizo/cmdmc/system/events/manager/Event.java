/*
 * Typed keys for EventManager: each constant ties a name to its payload class, so addListener and
 * fire accept only matching consumers and payloads. The private constructor limits keys to these
 * constants, and since equals isn't overridden, the manager's map matches them by identity.
 */
package dev.selrizo.cmdmc.system.events.manager;

import dev.selrizo.cmdmc.system.websocket.data.SearchResponseEvent;
import dev.selrizo.cmdmc.system.websocket.data.SearchStatsEvent;
import dev.selrizo.cmdmc.system.websocket.data.SearchSuccessEvent;
import dev.selrizo.cmdmc.system.websocket.data.WebSocketReconnectEvent;

public class Event<T> {

    public static Event<SearchSuccessEvent> SEARCH_SUCCESS = new Event<>(SearchSuccessEvent.class);
    public static Event<SearchResponseEvent> SEARCH_RESPONSE = new Event<>(SearchResponseEvent.class);
    public static Event<WebSocketReconnectEvent> WS_RECONNECT = new Event<>(WebSocketReconnectEvent.class);
    public static Event<SearchStatsEvent> SEARCH_STATS = new Event<>(SearchStatsEvent.class);

    private final Class<T> type;

    private Event(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
