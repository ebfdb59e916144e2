/*
 * Mutable bean that the mapper fills from a SEARCH_STATS payload; both of its counts are copied
 * into SearchStats.
 */
package dev.selrizo.cmdmc.system.websocket.data;

public class SearchStatsEvent {
    private long available;
    private long registered;

    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }

    public long getRegistered() {
        return registered;
    }

    public void setRegistered(long registered) {
        this.registered = registered;
    }
}
