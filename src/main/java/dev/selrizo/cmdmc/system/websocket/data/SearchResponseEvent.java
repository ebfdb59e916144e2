package dev.selrizo.cmdmc.system.websocket.data;

import dev.selrizo.cmdmc.api.ping.PingResponseType;

import java.util.UUID;

/**
 * Mutable bean that the mapper fills from a SEARCH_RESPONSE payload: the search id, the player
 * who searched, the name of who answered and the answer.
 */
public class SearchResponseEvent {
    private long id;
    private UUID uuid;
    private String name;
    private PingResponseType type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PingResponseType getType() {
        return type;
    }

    public void setType(PingResponseType type) {
        this.type = type;
    }
}
