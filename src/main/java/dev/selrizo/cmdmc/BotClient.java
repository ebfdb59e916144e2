/*
 * Builds one client around a configuration: create calls the private constructor, which makes the
 * websocket client, a shared HttpClient, the ping, link and stats controllers and an event
 * manager. Each of these gets this instance so it can read the configuration, mapper and HTTP
 * client back from it. enable and disable switch the disabled flag and the websocket, and disable
 * drops the websocket client so that the next enable builds a new one.
 */
package dev.selrizo.cmdmc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selrizo.cmdmc.config.BotClientConfiguration;
import dev.selrizo.cmdmc.system.BotStatus;
import dev.selrizo.cmdmc.system.events.manager.EventManager;
import dev.selrizo.cmdmc.system.link.LinkRequestController;
import dev.selrizo.cmdmc.system.ping.PingRequestController;
import dev.selrizo.cmdmc.system.stats.SearchStatsController;
import dev.selrizo.cmdmc.system.websocket.WebsocketClient;

import java.net.http.HttpClient;

public class BotClient {

    private final BotClientConfiguration configuration;
    private WebsocketClient websocketClient;
    private HttpClient httpClient;
    private PingRequestController pingRequestController;
    private LinkRequestController linkRequestController;

    private BotClient(BotClientConfiguration configuration) {
        this.configuration = configuration;
        // Field initializers such as the mapper and the OFFLINE status run before this call, so
        // the collaborators can already use them when they are built.
        initiate();
    }

    public static BotClient create(BotClientConfiguration configuration) {
        return new BotClient(configuration);
    }

    public BotClientConfiguration getConfiguration() {
        return configuration;
    }

    public WebsocketClient getWebsocketClient() {
        return websocketClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public PingRequestController getPing() {
        return pingRequestController;
    }

    public LinkRequestController getLink() {
        return linkRequestController;
    }

    /**
     * Starts as OFFLINE and changes only through setBotStatus; nothing in this class sets it.
     */
    private BotStatus botStatus = BotStatus.OFFLINE;
    private EventManager eventManager;
    public BotStatus getBotStatus() {
        return botStatus;
    }
    public void setBotStatus(BotStatus botStatus) {
        this.botStatus = botStatus;
    }
    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Comments in incoming JSON are accepted, and extra properties the target classes don't
     * declare are ignored instead of failing deserialization.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public ObjectMapper getMapper() {
        return mapper;
    }
    private SearchStatsController searchStatsController;

    public SearchStatsController getSearchStats() {
        return searchStatsController;
    }

    /**
     * False from construction on, so isDisabled is false even before enable is first called.
     */
    private boolean disabled;
    private void initiate() {
        this.websocketClient = new WebsocketClient(this);
        // A single HttpClient that every request controller sends through.
        this.httpClient = HttpClient.newHttpClient();
        this.pingRequestController = new PingRequestController(this);
        this.linkRequestController = new LinkRequestController(this);
        this.eventManager = new EventManager();
        this.searchStatsController = new SearchStatsController(this);
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Clears the flag, opens the websocket (with a new websocket client after disable) and prints
     * REST stats once they arrive. If the stats future fails, nothing is printed.
     */
    public void enable() {
        disabled = false;
        if (websocketClient == null) {
            websocketClient = new WebsocketClient(this);
        }
        websocketClient.connect();
        searchStatsController.getRestStats().thenAccept(stats -> {
            System.out.println("Stats:");
            System.out.println("- Available: " + stats.available());
            System.out.println("- Registered: " + stats.registered());
        });
    }

    /**
     * Setting the field to null after disconnecting is what makes enable create a fresh
     * WebsocketClient, instead of reconnecting the old one.
     */
    public void disable() {
        disabled = true;
        websocketClient.disconnect();
        websocketClient = null;
    }
}
