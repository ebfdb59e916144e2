package dev.selrizo.cmdmc.api.player;

import java.util.UUID;

/**
 * A player by name and uuid, written by the mapper as {"name", "uuid"}.
 */
public class Player {

    private String name;
    private UUID uuid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
