package dev.selrizo.cmdmc.system.websocket.data;

import java.util.UUID;

/**
 * Mutable bean that the mapper fills from a SEARCH_SUCCESS payload: the search id and the player
 * who searched.
 */
public class SearchSuccessEvent {
    private long id;
    private UUID uuid;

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
}
