package dev.selrizo.cmdmc.api.player;

/**
 * The service a player is on, written by the mapper as {"type", "name"}.
 */
public class StorageService {

    private String type;
    private String name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
