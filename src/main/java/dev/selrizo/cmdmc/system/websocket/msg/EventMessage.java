/*
 * Builds outgoing websocket envelopes. Each factory returns code 1 with an event name and a nested
 * map payload for a player join, a quit, a service change or the full player list on reload.
 * Map.of rejects null keys and values, so every argument of playerJoin, playerQuit and
 * serviceChange must be non-null, and uuid is sent in its string form.
 */
package dev.selrizo.cmdmc.system.websocket.msg;

import dev.selrizo.cmdmc.api.player.StoragePlayer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Internal payload representation
 *
 * @param c Websocket code
 * @param e Websocket event name
 * @param d Websocket payload
 */
public record EventMessage(int c, String e, Object d) {

    public static EventMessage playerJoin(String name, UUID uuid, int online, String serviceType, String serviceName) {
        return new EventMessage(1, "PLAYER_JOIN", Map.of(
                "player", Map.of(
                        "name", name,
                        "uuid", uuid.toString(),
                        "service", Map.of(
                                "type", serviceType,
                                "name", serviceName
                        )
                ),
                "online", online
        ));
    }

    public static EventMessage playerQuit(String name, UUID uuid, int online) {
        return new EventMessage(1, "PLAYER_QUIT", Map.of(
                "player", Map.of(
                        "name", name,
                        "uuid", uuid.toString()
                ),
                "online", online
        ));
    }

    public static EventMessage serviceChange(UUID uuid, String serviceType, String serviceName) {
        return new EventMessage(1, "SERVICE_CHANGE", Map.of(
                "uuid", uuid.toString(),
                "service", Map.of(
                        "type", serviceType,
                        "name", serviceName
                )
        ));
    }

    /**
     * The list is stored as given and serialized with the envelope; a null list throws inside
     * Map.of.
     */
    public static EventMessage serverReload(List<StoragePlayer> players) {
        return new EventMessage(1, "SERVER_RELOAD", Map.of("players", players));
    }

}
