/*
 * Reacts to the websocket lifecycle. On connect it sends an authorisation message with code 10 and
 * the token, marks the bot online and fires a reconnect event. Incoming text is parsed as
 * BasicMessageData; only event messages are dispatched, by name, into typed event objects fired
 * through the event manager, and search stats are also cached in the stats controller. On close it
 * asks the client to reconnect and marks the bot offline unless the bot is disabled.
 */
package dev.selrizo.cmdmc.system.websocket;

import dev.selrizo.cmdmc.BotClient;
import dev.selrizo.cmdmc.api.server.websocket.rec.BasicMessageData;
import dev.selrizo.cmdmc.api.server.websocket.rec.EventMessageData;
import dev.selrizo.cmdmc.system.BotStatus;
import dev.selrizo.cmdmc.system.events.manager.Event;
import dev.selrizo.cmdmc.system.stats.SearchStats;
import dev.selrizo.cmdmc.system.websocket.data.SearchResponseEvent;
import dev.selrizo.cmdmc.system.websocket.data.SearchStatsEvent;
import dev.selrizo.cmdmc.system.websocket.data.SearchSuccessEvent;
import dev.selrizo.cmdmc.system.websocket.data.WebSocketReconnectEvent;
import dev.selrizo.cmdmc.system.websocket.msg.AuthorisationMessage;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebsocketHandler implements WebSocketHandler {

    private final BotClient botClient;

    public WebsocketHandler(BotClient botClient) {
        this.botClient = botClient;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        System.out.println("Websocket connected successfully!");
        session.sendMessage(new TextMessage(
                botClient.getMapper().writeValueAsString(
                new AuthorisationMessage(10, botClient.getConfiguration().getToken())
        )));
        System.out.println("Websocket authorization sent!");
        botClient.setBotStatus(BotStatus.ONLINE);
        // Fires on every successful connection, the first one included.
        botClient.getEventManager().fire(Event.WS_RECONNECT, new WebSocketReconnectEvent());
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        // Partial messages are disabled, so each payload is one complete JSON document; a parse
        // failure is thrown to the framework.
        BasicMessageData basicMessageData = botClient.getMapper()
                .readValue(message.getPayload().toString(), BasicMessageData.class);
        // Non-event messages and event names not matched below are ignored.
        if (basicMessageData instanceof EventMessageData eventMessageData) {
            String eventName = eventMessageData.e();
            Object data = eventMessageData.d();

            // Each branch converts the untyped d payload into its own event class before firing
            // it.
            if ("SEARCH_SUCCESS".equals(eventName)) {
                SearchSuccessEvent successEvent = botClient.getMapper()
                        .convertValue(data, SearchSuccessEvent.class);
                botClient.getEventManager().fire(Event.SEARCH_SUCCESS, successEvent);
            }

            if ("SEARCH_RESPONSE".equals(eventName)) {
                SearchResponseEvent responseEvent = botClient.getMapper()
                        .convertValue(data, SearchResponseEvent.class);
                botClient.getEventManager().fire(Event.SEARCH_RESPONSE, responseEvent);
            }

            if ("SEARCH_STATS".equals(eventName)) {
                SearchStatsEvent searchStatsEvent = botClient.getMapper()
                        .convertValue(data, SearchStatsEvent.class);
                // The cache is updated before the event fires, so it already holds the new counts
                // when listeners are called.
                botClient.getSearchStats().setStats(new SearchStats(
                        searchStatsEvent.getAvailable(),
                        searchStatsEvent.getRegistered()
                ));
                botClient.getEventManager().fire(Event.SEARCH_STATS, searchStatsEvent);
            }
        }
    }

    /**
     * Transport errors are ignored here; only afterConnectionClosed schedules a reconnect.
     */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {

    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        // When the bot is disabled, a close counts as shutdown: no reconnect is scheduled and the
        // status is left unchanged.
        if (botClient.isDisabled()) {
            return;
        }
        System.out.println("Websocket disconnected! Reconnecting in 5 seconds...");
        botClient.getWebsocketClient().scheduleReconnect();
        botClient.setBotStatus(BotStatus.OFFLINE);
    }

    @Override
    public boolean supportsPartialMessages() {
        return false;
    }
}
